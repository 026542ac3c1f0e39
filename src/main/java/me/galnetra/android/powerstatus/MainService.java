/*
 * Thin Android Service shell that hands its lifecycle to a ServiceCore created in onCreate. Start
 * commands and binds are forwarded to that core, and its stateReceiver and packageReceiver are
 * registered with ServiceCore's filters for the life of the service.
 */
package me.galnetra.android.powerstatus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.Crashlytics;

public class MainService extends Service {
  ServiceCore serviceCore;

  @Override public void onCreate() {
    Logger.d("onCreate");
    super.onCreate();
    serviceCore = ServiceCore.attach(this);
    serviceCore.onCreate();
    Logger.d("register mCoreReceiver");
    // Registration follows serviceCore.onCreate, so the receivers start only after the core has
    // done its own setup.
    registerReceiver(serviceCore.stateReceiver, ServiceCore.createStateFilter());
    registerReceiver(serviceCore.packageReceiver, ServiceCore.createPackageFilter());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d("onStartCommand" + intent);
    return serviceCore.onStartCommand(intent,flags,startId);
  }

  @Override public IBinder onBind(Intent intent) {
    return serviceCore.onBind(intent);
  }

  @Override public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    serviceCore.onDestroy();
    Logger.d("unregister mCoreReceiver");
    // Unregistering a receiver that is not registered throws; any exception is reported to
    // Crashlytics instead of crashing teardown.
    try {
      unregisterReceiver(serviceCore.stateReceiver);
      unregisterReceiver(serviceCore.packageReceiver);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

}
