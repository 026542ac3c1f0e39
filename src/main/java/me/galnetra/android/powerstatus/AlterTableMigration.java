/*
 * Migration that issues ALTER TABLE statements against one model's table: an optional rename, then
 * ADD COLUMN for each queued definition the table does not already have. migrate builds the "ALTER
 * TABLE" prefix once, resolves the table name from the model class, and checks existing columns
 * through the column names of a query cursor. onPostMigrate() drops the cached builders and lists.
 */
package me.galnetra.android.powerstatus;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.List;

public class AlterTableMigration<TModel extends Model>
    extends com.raizlabs.android.dbflow.sql.migration.BaseMigration {

  private final Class<TModel> modelClass;

  public AlterTableMigration(Class<TModel> modelClass) {
    this.modelClass = modelClass;
  }

  private QueryBuilder alterBase;
  private QueryBuilder renameBuilder;
  private List<QueryBuilder> columnDefs;
  private List<String> columnNames;

  private String renameKeyword;

  /**
   * Built on first use and cached until onPostMigrate() clears it; migrate turns it into the prefix text.
   */
  public QueryBuilder getAlterBase() {
    if (alterBase == null) {
      alterBase = new QueryBuilder<>()
          .append("ALTER")
          .appendSpaceSeparated("TABLE");
    }
    return alterBase;
  }

  @Override
  public void migrate(DatabaseWrapper database) {
    final String alterPrefix = getAlterBase().getQuery();
    final String tableName = FlowManager.getTableName(modelClass);

    if (renameBuilder != null) {
      // The rename statement is assembled as prefix, renameKeyword, the text of renameBuilder,
      // then the model's table name.
      database.execSQL(new QueryBuilder(alterPrefix)
          .appendQuotedIfNeeded(renameKeyword).append(renameBuilder.getQuery()).append(tableName)
          .toString());
    }

    if (columnDefs != null) {
      // The query is run only for its cursor's column set, which reflects the table's current
      // columns; no rows are read.
      Cursor cursor = SQLite.select()
          .from(modelClass).limit(0).query(database);
      if (cursor != null) {
        try {
          final String addPrefix = new QueryBuilder<>(alterPrefix).append(tableName).toString();
          // Only add columns the table does not have yet
          for (int i = 0; i < columnDefs.size(); i++) {
            final QueryBuilder def = columnDefs.get(i);
            // columnNames and columnDefs are parallel lists. Name i, passed through
            // QueryBuilder.stripQuotes, is looked up in the cursor, and definition i is added only when the
            // lookup returns -1, so running the migration again skips columns already present.
            if (cursor.getColumnIndex(QueryBuilder.stripQuotes(columnNames.get(i))) == -1) {
              database.execSQL(addPrefix + " ADD COLUMN " + def.getQuery());
            }
          }
        } finally {
          cursor.close();
        }

      }
    }
  }


  @Override
  public void onPostMigrate() {
    alterBase = null;
    renameBuilder = null;
    columnDefs = null;
    columnNames = null;
  }
}
