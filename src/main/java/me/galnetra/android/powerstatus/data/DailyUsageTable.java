/*
 * Maps DailyUsage objects to rows of the DailyUsage table and back for the DBFlow ORM, with an
 * auto-increment id as the primary key while date and hour stay unique together. Inserts leave the
 * id out, so the database assigns it and updateAutoIncrement(model, id) writes it back into the model. Reads fill
 * every field, including the id, and both the existence check and the key condition depend on that
 * id alone.
 */
package me.galnetra.android.powerstatus.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

public final class DailyUsageTable extends com.raizlabs.android.dbflow.structure.ModelAdapter<DailyUsage> {
  public DailyUsageTable(com.raizlabs.android.dbflow.config.DatabaseHolder databaseHolder,
      com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DailyUsage> getModelClass() {
    return DailyUsage.class;
  }

  @Override
  public final String getTableName() {
    return "`DailyUsage`";
  }

  // Stores the generated auto-increment id.
  @Override
  public final void updateAutoIncrement(DailyUsage model, Number id) {
    // The generated key arrives as a Number and is narrowed with intValue() to fit the int id
    // field.
    model.id = id.intValue();
  }

  @Override
  public final com.raizlabs.android.dbflow.sql.language.property.IProperty[] getAllColumnProperties() {
    return DailyUsageProperties.getAllColumnProperties();
  }

  // Values used for inserts (without the auto-increment id).
  @Override
  public final void bindToInsertValues(ContentValues values, DailyUsage model) {
    values.put(DailyUsageProperties.date.getCursorKey(), model.date);
    values.put(DailyUsageProperties.hour.getCursorKey(), model.hour);
    values.put(DailyUsageProperties.mobileBytes.getCursorKey(), model.mobileBytes);
    values.put(DailyUsageProperties.totalBytes.getCursorKey(), model.totalBytes);
  }

  // All column values, including the id.
  @Override
  public final void bindToContentValues(ContentValues values, DailyUsage model) {
    // The id goes in before the other four columns, and a model with id 0 still writes 0 here,
    // whereas the insert values leave the id out.
    values.put(DailyUsageProperties.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(com.raizlabs.android.dbflow.structure.database.DatabaseStatement statement, DailyUsage model, int start) {
    // Only four values are bound, one for each placeholder of getInsertStatementQuery(); the id is never bound, so the
    // AUTOINCREMENT column generates it.
    statement.bindLong(start + 1, model.date);
    statement.bindLong(start + 2, model.hour);
    statement.bindLong(start + 3, model.mobileBytes);
    statement.bindLong(start + 4, model.totalBytes);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `DailyUsage`(`date`,`hour`,`mobileBytes`,`totalBytes`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // UNIQUE(date, hour) ON CONFLICT FAIL makes a second insert for the same hour of the same day
    // fail, even though that row would get a new id.
    return "CREATE TABLE IF NOT EXISTS `DailyUsage`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`date` INTEGER NOT NULL,`hour` INTEGER NOT NULL,`mobileBytes` INTEGER,`totalBytes` INTEGER, UNIQUE(`date`,`hour`) ON CONFLICT FAIL);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DailyUsage model) {
    int index_id = cursor.getColumnIndex("id");
    // A missing or NULL id reads as 0, which the existence check treats as a model not yet stored.
    if(index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getInt(index_id);
    } else {
      model.id = 0;
    }
    int index_date = cursor.getColumnIndex("date");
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

  // True when the model has an id and a row with that id exists.
  @Override
  public final boolean exists(DailyUsage model, com.raizlabs.android.dbflow.structure.database.DatabaseWrapper databaseWrapper) {
    // The model.id > 0 test short-circuits, so a fresh model with id 0 is reported absent without
    // running the query.
    return model.id > 0 && new Select(Method.count()).from(DailyUsage.class).where(getPrimaryConditionClause(model)).count(databaseWrapper) > 0L;
  }

  // Condition matching this model's id.
  @Override
  public final com.raizlabs.android.dbflow.sql.language.ConditionGroup getPrimaryConditionClause(DailyUsage model) {
    com.raizlabs.android.dbflow.sql.language.ConditionGroup clause = com.raizlabs.android.dbflow.sql.language.ConditionGroup.clause();
    // Only the id goes into the clause and date and hour are ignored, so two models with equal
    // date and hour but different ids match different rows.
    clause.and(DailyUsageProperties.id.eq(model.id));
    return clause;
  }

  @Override
  public final DailyUsage newInstance() {
    return new DailyUsage();
  }
}
