/*
 * Sets up process-wide services when the application starts: the logging level, the database
 * framework with databases left unopened on init, and crash reporting. It then checks whether the
 * current process name contains "remote" and passes that flag to UidInfoCache.init. A chaining
 * crash handler is installed only on the branch where LeakCanary.isInAnalyzerProcess returns false, after
 * LeakCanary.install on that branch.
 */
package me.galnetra.android.powerstatus;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.crashlytics.android.Crashlytics;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.fabric.sdk.android.Fabric;

public class App extends android.support.multidex.MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init().logLevel(LogLevel.NONE);
        FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit(false).build());
        Fabric.with(this, new Crashlytics());

        // If the pid is not found the name stays empty, so contains returns false and the process
        // counts as non-remote.
        String currentProcessName = getCurrentProcessName();
        boolean isRemoteProcess = currentProcessName.contains("remote");
        UidInfoCache.init(this, isRemoteProcess);
        Logger.d("Remote process: " + isRemoteProcess);

        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            com.squareup.leakcanary.LeakCanary.install(this);

            // Built after any earlier default handler is already set, so the new handler captures
            // that one and forwards to it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
        }
    }

    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes in a linear pass and returns the first name whose pid
        // matches this process.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                return processName;
            }
        }

        return processName;
    }

    // Logs every crash; swallows RemoteServiceException and hands all others to the previous handler
    private class CrashReportHandler implements Thread.UncaughtExceptionHandler {
        /**
         * This is the default handler at construction time. When it is null, exceptions that are
         * not swallowed are only logged.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;

        CrashReportHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Crashlytics.logException(e);
            // The exception is matched by its class-name string, not its type. A match is logged
            // and the method returns without calling the previous handler.
            if ("android.app.RemoteServiceException".equals(e.getClass().getCanonicalName())) {
                Log.d("uncaughtException", "uncaughtException: " + e);
                return;
            } else if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }
}
