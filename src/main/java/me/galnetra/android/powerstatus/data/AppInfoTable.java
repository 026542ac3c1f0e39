/*
 * Maps AppConfig objects to rows of the AppInfo table and back for the DBFlow ORM, keyed by the
 * package name. Only the package name and the tick (enabled) are stored.
 */
package me.galnetra.android.powerstatus.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Adapter that AppDatabase registers for AppConfig; DBFlow calls these overrides to save, load and
 * look up the ignored-app rows.
 */
public final class AppInfoTable extends ModelAdapter<AppConfig> {
  public AppInfoTable(DatabaseHolder databaseHolder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<AppConfig> getModelClass() {
    return AppConfig.class;
  }

  @Override
  public final String getTableName() {
    // Back-quoted so the name goes into the generated SQL exactly as written.
    return "`AppInfo`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    // The same two columns, package name then enabled, in the order that every bind and query
    // below uses.
    return AppInfoProperties.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, AppConfig model) {
    // Keys come from the properties' cursor keys, so they match the column names in
    // getCreationQuery.
    values.put(AppInfoProperties.packageName.getCursorKey(), model.packageName);
    values.put(AppInfoProperties.enabled.getCursorKey(), model.enabled);
  }

  @Override
  public final void bindToContentValues(ContentValues values, AppConfig model) {
    // Updates bind the same two values as inserts, and there is no separate column set for them.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, AppConfig model, int start) {
    // Statement indexes are 1-based and shifted by start, so with start 0 the package name goes to
    // parameter 1 and the tick to 2, matching the placeholder order in getInsertStatementQuery.
    statement.bindString(start + 1, model.packageName);
    // SQLite has no boolean type, so the tick is stored as 1 or 0 in the INTEGER column.
    statement.bindLong(start + 2, model.enabled ? 1 : 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `AppInfo`(`packageName`,`enabled`) VALUES (?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // packageName is the primary key, so there can be at most one row per package.
    return "CREATE TABLE IF NOT EXISTS `AppInfo`(`packageName` TEXT NOT NULL,`enabled` INTEGER, PRIMARY KEY(`packageName`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, AppConfig model) {
    // Columns are looked up by name, so their order in the cursor does not matter.
    model.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
    // Only a stored 1 reads back as true. A 0 or any other number reads as false.
    model.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
  }

  @Override
  public final boolean exists(AppConfig model, DatabaseWrapper databaseWrapper) {
    // Counts the rows with this model's package name. Any count above zero means the row exists,
    // and save then updates it instead of inserting a new one.
    return new Select(Method.count()).from(AppConfig.class).where(getPrimaryConditionClause(model)).count(databaseWrapper) > 0L;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(AppConfig model) {
    // A row is identified by its package name alone, so saving a changed tick rewrites that
    // package's row.
    return ConditionGroup.clause(AppInfoProperties.packageName.eq(model.packageName));
  }

  @Override
  public final AppConfig newInstance() {
    // DBFlow creates an empty AppConfig here for loadFromCursor to fill.
    return new AppConfig();
  }
}
