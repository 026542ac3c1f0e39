/*
 * Stand-in for DBFlow's Select (not served by any registry): SELECT of the given columns, or of all
 * columns when none are given.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {
    private final IProperty[] properties;

    public Select(IProperty... properties) {
        this.properties = properties;
    }

    public <TModel> From<TModel> from(Class<TModel> table) {
        return new From<>(this, table);
    }

    String getQuery() {
        return "SELECT " + (properties.length == 0 ? "*" : join(properties));
    }

    static String join(IProperty[] properties) {
        StringBuilder query = new StringBuilder();
        for (IProperty property : properties) {
            query.append(query.length() > 0 ? "," : "").append(property.getQuery());
        }
        return query.toString();
    }
}
