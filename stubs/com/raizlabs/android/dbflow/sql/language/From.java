/*
 * Stand-in for DBFlow's From (not served by any registry): the table a Select reads.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

public class From<TModel> {
    private final Select select;
    private final Class<TModel> table;

    From(Select select, Class<TModel> table) {
        this.select = select;
        this.table = table;
    }

    public Where<TModel> where(SQLCondition... conditions) {
        return new Where<>(this, conditions, "");
    }

    public Where<TModel> limit(int count) {
        return new Where<>(this, new SQLCondition[0], " LIMIT " + count);
    }

    String getQuery() {
        return select.getQuery() + " FROM " + FlowManager.getTableName(table);
    }
}
