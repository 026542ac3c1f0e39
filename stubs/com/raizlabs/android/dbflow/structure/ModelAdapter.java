/*
 * Stand-in for DBFlow's ModelAdapter (not served by any registry): the app's *Table classes give a
 * table's SQL and bind or load its rows; this runs them against the table's database.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelAdapter<TModel> {
    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract TModel newInstance();

    public abstract Class<TModel> getModelClass();

    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, TModel model);

    public abstract void bindToContentValues(ContentValues values, TModel model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, TModel model, int start);

    public abstract String getInsertStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, TModel model);

    public abstract boolean exists(TModel model, DatabaseWrapper databaseWrapper);

    public abstract ConditionGroup getPrimaryConditionClause(TModel model);

    /** Takes the row id of a new row; tables with an auto-increment key store it in the model. */
    public void updateAutoIncrement(TModel model, Number id) {
    }

    public boolean exists(TModel model) {
        return exists(model, databaseDefinition.getWritableDatabase());
    }

    /**
     * Sends no change notification after the row is inserted, whereas DBFlow notifies model
     * listeners of the insert.
     */
    public void insert(TModel model) {
        DatabaseStatement statement = databaseDefinition.getWritableDatabase()
                .compileStatement(getInsertStatementQuery());
        try {
            bindToInsertStatement(statement, model, 0);
            updateAutoIncrement(model, statement.executeInsert());
        } finally {
            statement.close();
        }
    }

    /**
     * Always updates with CONFLICT_ABORT and notifies no listeners, whereas DBFlow uses the
     * table's own update conflict action and reports the change.
     */
    public void update(TModel model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        List<String> args = new ArrayList<>();
        String where = getPrimaryConditionClause(model).getQuery(args);
        databaseDefinition.getWritableDatabase().updateWithOnConflict(getTableName(), values, where,
                args.toArray(new String[0]), SQLiteDatabase.CONFLICT_ABORT);
    }
}
