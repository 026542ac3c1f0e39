/*
 * Host service of the engine from Android 8 on (AppUtils.getServiceClass). It hosts ServiceCore
 * the way MainService does; the system's listener bind gets the listener binder and the app's own
 * MessengerClient bind gets ServiceCore's messenger. As a listener it can snooze the app's ongoing
 * notification, which hides the status icon while pref_key_make_icon_hidden is on.
 */
package me.galnetra.android.powerstatus;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.crashlytics.android.Crashlytics;

public class NotificationListener extends NotificationListenerService {
  /**
   * How long one snooze hides the notification; when it ends the notification is posted again
   * and onNotificationPosted snoozes it anew while the icon stays hidden.
   */
  private static final long HIDE_DURATION = 60 * 60 * 1000L;
  ServiceCore serviceCore;

  @Override public void onCreate() {
    super.onCreate();
    serviceCore = ServiceCore.attach(this);
    serviceCore.onCreate();
    registerReceiver(serviceCore.stateReceiver, ServiceCore.createStateFilter());
    registerReceiver(serviceCore.packageReceiver, ServiceCore.createPackageFilter());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return serviceCore.onStartCommand(intent, flags, startId);
  }

  @Override public IBinder onBind(Intent intent) {
    if (SERVICE_INTERFACE.equals(intent.getAction())) {
      return super.onBind(intent);
    }
    return serviceCore.onBind(intent);
  }

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    if (serviceCore.isIconHidden()) {
      hide(sbn);
    }
  }

  /**
   * show false snoozes the app's active notifications. A snooze cannot be called back, so show
   * true removes the snoozed notification and the next sample posts it again.
   */
  public void syncActiveNotifications(boolean show) {
    if (show) {
      stopForeground(true);
      return;
    }
    StatusBarNotification[] notifications = getActiveNotifications();
    if (notifications != null) {
      for (StatusBarNotification sbn : notifications) {
        hide(sbn);
      }
    }
  }

  private void hide(StatusBarNotification sbn) {
    if (getPackageName().equals(sbn.getPackageName())) {
      snoozeNotification(sbn.getKey(), HIDE_DURATION);
    }
  }

  /**
   * Called for ACTION_STOP: leaves the foreground, lets the system unbind the listener and stops,
   * so onDestroy ends the engine.
   */
  public void stopListening() {
    stopForeground(true);
    requestUnbind();
    stopSelf();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    serviceCore.onDestroy();
    try {
      unregisterReceiver(serviceCore.stateReceiver);
      unregisterReceiver(serviceCore.packageReceiver);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }
}
