/*
 * Maps DailyTrafficRecord objects to rows of the DailyUsage2 table and back for the DBFlow ORM,
 * keyed by the pair of date and hour rather than by a generated id. The insert values, the bound
 * statement arguments and the INSERT column list all use the same order (date, hour, mobileBytes,
 * totalBytes), so a new column must be added to each of them. Reads fill every model field from a
 * cursor, and the existence check uses the key clause built by getPrimaryConditionClause(model).
 */
package me.galnetra.android.powerstatus.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

public final class DailyUsage2Table extends com.raizlabs.android.dbflow.structure.ModelAdapter<DailyTrafficRecord> {
  public DailyUsage2Table(com.raizlabs.android.dbflow.config.DatabaseHolder databaseHolder,
      com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DailyTrafficRecord> getModelClass() {
    return DailyTrafficRecord.class;
  }

  @Override
  public final String getTableName() {
    return "`DailyUsage2`";
  }

  @Override
  public final com.raizlabs.android.dbflow.sql.language.property.IProperty[] getAllColumnProperties() {
    return DailyUsage2Properties.getAllColumnProperties();
  }

  // Values used for inserts.
  @Override
  public final void bindToInsertValues(ContentValues values, DailyTrafficRecord model) {
    values.put(DailyUsage2Properties.date.getCursorKey(), model.date);
    values.put(DailyUsage2Properties.hour.getCursorKey(), model.hour);
    values.put(DailyUsage2Properties.mobileBytes.getCursorKey(), model.mobileBytes);
    values.put(DailyUsage2Properties.totalBytes.getCursorKey(), model.totalBytes);
  }

  // All column values; same as the insert values since there is no auto-increment column.
  @Override
  public final void bindToContentValues(ContentValues values, DailyTrafficRecord model) {
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(com.raizlabs.android.dbflow.structure.database.DatabaseStatement statement, DailyTrafficRecord model, int start) {
    // Bind indexes are 1-based and offset by start, so with start 0 the four values fill
    // placeholders 1 to 4 of the INSERT from getInsertStatementQuery(), in the same order.
    statement.bindLong(start + 1, model.date);
    statement.bindLong(start + 2, model.hour);
    statement.bindLong(start + 3, model.mobileBytes);
    statement.bindLong(start + 4, model.totalBytes);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `DailyUsage2`(`date`,`hour`,`mobileBytes`,`totalBytes`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The composite key on date and hour allows at most one row for each hour of each day, so a
    // second insert for the same pair fails instead of replacing the row.
    return "CREATE TABLE IF NOT EXISTS `DailyUsage2`(`date` INTEGER NOT NULL,`hour` INTEGER NOT NULL,`mobileBytes` INTEGER,`totalBytes` INTEGER, UNIQUE(`date`,`hour`) ON CONFLICT FAIL, PRIMARY KEY(`date`,`hour`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DailyTrafficRecord model) {
    int index_date = cursor.getColumnIndex("date");
    // A column missing from the cursor (index -1) or holding NULL sets the field to 0 instead of
    // throwing, so a partial projection still yields a model.
    if(index_date != -1 && !cursor.isNull(index_date)) {
      model.date = cursor.getLong(index_date);
    } else {
      model.date = 0;
    }
    int index_hour = cursor.getColumnIndex("hour");
    if(index_hour != -1 && !cursor.isNull(index_hour)) {
      model.hour = cursor.getInt(index_hour);
    } else {
      model.hour = 0;
    }
    int index_mobileBytes = cursor.getColumnIndex("mobileBytes");
    if(index_mobileBytes != -1 && !cursor.isNull(index_mobileBytes)) {
      model.mobileBytes = cursor.getLong(index_mobileBytes);
    } else {
      model.mobileBytes = 0;
    }
    int index_totalBytes = cursor.getColumnIndex("totalBytes");
    if(index_totalBytes != -1 && !cursor.isNull(index_totalBytes)) {
      model.totalBytes = cursor.getLong(index_totalBytes);
    } else {
      model.totalBytes = 0;
    }
  }

  // True when a row with this model's primary key exists.
  @Override
  public final boolean exists(DailyTrafficRecord model, com.raizlabs.android.dbflow.structure.database.DatabaseWrapper databaseWrapper) {
    // Runs a query over DailyTrafficRecord restricted by the key clause and treats a result above
    // zero as a match; no guard skips the query, so a model whose date and hour are both 0 is
    // still looked up.
    return new Select(Method.count()).from(DailyTrafficRecord.class).where(getPrimaryConditionClause(model)).count(databaseWrapper) > 0L;
  }

  // Condition matching this model's primary key (date and hour).
  @Override
  public final com.raizlabs.android.dbflow.sql.language.ConditionGroup getPrimaryConditionClause(DailyTrafficRecord model) {
    com.raizlabs.android.dbflow.sql.language.ConditionGroup clause = com.raizlabs.android.dbflow.sql.language.ConditionGroup.clause();
    // Both key columns go into the clause, so neither the date nor the hour alone picks out a row.
    clause.and(DailyUsage2Properties.date.eq(model.date));
    clause.and(DailyUsage2Properties.hour.eq(model.hour));
    return clause;
  }

  @Override
  public final DailyTrafficRecord newInstance() {
    return new DailyTrafficRecord();
  }
}
