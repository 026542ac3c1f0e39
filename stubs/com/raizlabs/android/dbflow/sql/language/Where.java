/*
 * Stand-in for DBFlow's Where (not served by any registry): runs the query with its conditions,
 * whose values are passed as parameters.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class Where<TModel> {
    private final From<TModel> from;
    private final SQLCondition[] conditions;
    private final String limit;

    Where(From<TModel> from, SQLCondition[] conditions, String limit) {
        this.from = from;
        this.conditions = conditions;
        this.limit = limit;
    }

    public Cursor query(DatabaseWrapper databaseWrapper) {
        List<String> args = new ArrayList<>();
        String query = from.getQuery()
                + (conditions.length == 0 ? "" : " WHERE " + ConditionGroup.clause(conditions).getQuery(args)) + limit;
        return databaseWrapper.rawQuery(query, args.toArray(new String[0]));
    }

    /** The number in the first column of the first row, e.g. of a Select of Method.count(). */
    public long count(DatabaseWrapper databaseWrapper) {
        Cursor cursor = query(databaseWrapper);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
