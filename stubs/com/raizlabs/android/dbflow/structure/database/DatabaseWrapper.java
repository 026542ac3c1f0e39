/*
 * Stand-in for DBFlow's DatabaseWrapper (not served by any registry): the open SQLiteDatabase.
 */
package com.raizlabs.android.dbflow.structure.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps only execSQL, compileStatement, rawQuery and updates, whereas DBFlow's DatabaseWrapper
 * also offers transactions, inserts, deletes and queries.
 */
public class DatabaseWrapper {
    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String query) {
        database.execSQL(query);
    }

    public DatabaseStatement compileStatement(String rawQuery) {
        return new DatabaseStatement(database.compileStatement(rawQuery));
    }

    public Cursor rawQuery(String query, String[] selectionArgs) {
        return database.rawQuery(query, selectionArgs);
    }

    public long updateWithOnConflict(String tableName, ContentValues contentValues, String where,
            String[] whereArgs, int conflictAlgorithm) {
        return database.updateWithOnConflict(tableName, contentValues, where, whereArgs, conflictAlgorithm);
    }
}
