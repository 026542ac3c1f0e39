/*
 * Stand-in for DBFlow's FlowConfig (not served by any registry): the application context and
 * whether FlowManager.init opens the databases at once.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

public final class FlowConfig {
    final Context context;
    final boolean openDatabasesOnInit;

    FlowConfig(Builder builder) {
        context = builder.context;
        openDatabasesOnInit = builder.openDatabasesOnInit;
    }

    public static final class Builder {
        final Context context;
        boolean openDatabasesOnInit;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder openDatabasesOnInit(boolean openDatabasesOnInit) {
            this.openDatabasesOnInit = openDatabasesOnInit;
            return this;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
