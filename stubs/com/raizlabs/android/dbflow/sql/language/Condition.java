/*
 * Stand-in for DBFlow's Condition (not served by any registry): column, operator and a value that
 * is passed as a parameter (a boolean as 1 or 0, as it is stored).
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.List;

public class Condition implements SQLCondition {
    private final IProperty column;
    private final String operation;
    private final Object value;

    public Condition(IProperty column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public String getQuery(List<String> args) {
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return column.getQuery() + operation + "?";
    }
}
