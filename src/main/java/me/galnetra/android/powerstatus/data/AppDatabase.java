/*
 * The app's database: the hourly traffic (DailyUsage2, and the older DailyUsage) and the ignored
 * apps (AppInfo). What DBFlow would generate from its @Database annotation is written out here.
 */
package me.galnetra.android.powerstatus.data;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;

import me.galnetra.android.powerstatus.AlterTableMigration;

public final class AppDatabase extends DatabaseDefinition {
  public static final String NAME = "AppDatabase";
  public static final int VERSION = 2;

  public AppDatabase(DatabaseHolder holder) {
    addModelAdapter(new DailyUsageTable(holder, this), holder);
    addModelAdapter(new DailyUsage2Table(holder, this), holder);
    addModelAdapter(new AppInfoTable(holder, this), holder);
    addMigration(VERSION, new AlterTableMigration<>(DailyTrafficRecord.class));
  }

  @Override
  public String getDatabaseName() {
    return NAME;
  }

  @Override
  public int getDatabaseVersion() {
    return VERSION;
  }
}
