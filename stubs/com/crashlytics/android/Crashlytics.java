/*
 * Stand-in for Crashlytics (not served by any registry): crash reporting is not rebuilt, so a
 * reported exception is only written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
