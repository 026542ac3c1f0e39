/*
 * Stand-in for DBFlow's BaseMigration (not served by any registry): a change that a database runs
 * when it is created or upgraded to the migration's version, then onPostMigrate.
 */
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class BaseMigration {
    public abstract void migrate(DatabaseWrapper database);

    public void onPostMigrate() {
    }
}
