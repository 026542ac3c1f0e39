/*
 * Stand-in for DBFlow's ContentUtils (not served by any registry). The app's content Uris have no
 * provider behind them; the query reads the model's table straight from its database (SQLite
 * serves every process of the app), each row loaded into a new model by the table's adapter.
 */
package com.raizlabs.android.dbflow.structure.provider;

import android.database.Cursor;
import android.net.Uri;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ContentUtils {
    private ContentUtils() {
    }

    public static <TableClass> List<TableClass> queryList(Uri queryUri, Class<TableClass> table,
            ConditionGroup whereConditions, String orderBy) {
        ModelAdapter<TableClass> adapter = FlowManager.getModelAdapter(table);
        List<String> args = new ArrayList<>();
        String query = "SELECT * FROM " + adapter.getTableName() + " WHERE " + whereConditions.getQuery(args)
                + (orderBy != null ? " ORDER BY " + orderBy : "");
        List<TableClass> models = new ArrayList<>();
        Cursor cursor = FlowManager.getDatabase(table).getWritableDatabase()
                .rawQuery(query, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                TableClass model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first row that queryList finds, or null. */
    public static <TableClass> TableClass querySingle(Uri queryUri, Class<TableClass> table,
            ConditionGroup whereConditions, String orderBy) {
        List<TableClass> models = queryList(queryUri, table, whereConditions, orderBy);
        return models.isEmpty() ? null : models.get(0);
    }
}
