/*
 * Stand-in for DBFlow's Property (not served by any registry): a typed column of a table and the
 * conditions on it, whose values go to SQL as parameters.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

public class Property<T> implements IProperty {
    private final String columnName;

    public Property(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getQuery() {
        return "`" + columnName + "`";
    }

    /** The key of this column in ContentValues. */
    public String getCursorKey() {
        return getQuery();
    }

    public Condition eq(T value) {
        return new Condition(this, "=", value);
    }

    public Condition greaterThanOrEq(T value) {
        return new Condition(this, ">=", value);
    }

    public Condition lessThan(T value) {
        return new Condition(this, "<", value);
    }
}
