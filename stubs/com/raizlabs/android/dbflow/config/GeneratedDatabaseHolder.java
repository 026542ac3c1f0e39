/*
 * Stand-in for the DatabaseHolder that DBFlow's annotation processor generates into the app (no
 * processor runs here): registers the app's database.
 */
package com.raizlabs.android.dbflow.config;

import me.galnetra.android.powerstatus.data.AppDatabase;

public final class GeneratedDatabaseHolder extends DatabaseHolder {
    public GeneratedDatabaseHolder() {
        new AppDatabase(this);
    }
}
