/*
 * Stand-in for DBFlow's QueryBuilder (not served by any registry): builds SQL text piece by piece.
 */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder<QueryClass extends QueryBuilder> {
    private final StringBuilder query = new StringBuilder();

    public QueryBuilder() {
    }

    public QueryBuilder(Object object) {
        append(object);
    }

    public QueryBuilder<QueryClass> append(Object object) {
        query.append(object);
        return this;
    }

    /** Appends the object with a space before and after it. */
    public QueryBuilder<QueryClass> appendSpaceSeparated(Object object) {
        return append(" ").append(object).append(" ");
    }

    /** Appends the name in backticks unless it is quoted already. */
    public QueryBuilder<QueryClass> appendQuotedIfNeeded(String name) {
        return append(name != null && name.startsWith("`") ? name : "`" + name + "`");
    }

    public String getQuery() {
        return query.toString();
    }

    @Override
    public String toString() {
        return getQuery();
    }

    /** The name without the backticks around it. */
    public static String stripQuotes(String name) {
        return name != null && name.length() > 1 && name.startsWith("`") && name.endsWith("`")
                ? name.substring(1, name.length() - 1) : name;
    }
}
