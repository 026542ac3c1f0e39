/*
 * Stand-in for DBFlow's FlowManager (not served by any registry): keeps the context from init and
 * the app's databases (GeneratedDatabaseHolder), and finds a database or table adapter by class.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class FlowManager {
    private static Context context;
    private static DatabaseHolder holder;

    private FlowManager() {
    }

    public static void init(FlowConfig config) {
        context = config.context;
        holder = new GeneratedDatabaseHolder();
        if (config.openDatabasesOnInit) {
            for (DatabaseDefinition database : holder.databases.values()) {
                database.getWritableDatabase();
            }
        }
    }

    public static Context getContext() {
        return context;
    }

    /** The database of a database class or of one of its model classes. */
    public static DatabaseDefinition getDatabase(Class<?> databaseOrTable) {
        return holder.databases.get(databaseOrTable);
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabase(table).getModelAdapterForTable(table);
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }
}
