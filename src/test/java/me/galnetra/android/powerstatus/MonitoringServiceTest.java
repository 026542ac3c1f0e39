/*
 * Tests of monitoring: ServiceCore started from the app in its host
 * NotificationListener, sampling the counters each second into the ongoing notification, stop,
 * the keep-alive services and the hidden icon; and the rules beneath: the pattern tokens, the icon
 * choice, the billing-month range and figure.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.support.v4.util.Pair;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.powerstatus.data.AppConfig;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import ad.sffw.android.safafalkfj.R;

/**
 * Each test resets the engine and the schedulers, starts monitoring through ServiceCore.start,
 * builds the host from the intent that call queued, moves the clock one second per sample and
 * reads back what the host posted through its shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
  /** The one-second sampling runs on this clock; every other io and main step runs at once. */
  private final TestScheduler clock = new TestScheduler();
  private Application app;

  /**
   * The io scheduler built here runs every worker task at once on the calling thread and passes
   * only schedulePeriodicallyDirect to the clock. One-off io work therefore finishes inside the
   * call that starts it, while the repeating sample waits for sample().
   */
  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Each test starts a fresh engine, as a new process would.
    ReflectionHelpers.setStaticField(ServiceCore.class, "sInstance", null);
    Scheduler io = new Scheduler() {
      @Override public Worker createWorker() {
        return Schedulers.trampoline().createWorker();
      }

      @Override public Disposable schedulePeriodicallyDirect(Runnable run, long delay, long period,
          TimeUnit unit) {
        return clock.schedulePeriodicallyDirect(run, delay, period, unit);
      }
    };
    // These handlers stay in force for every caller until tearDown resets them.
    RxJavaPlugins.setIoSchedulerHandler(s -> io);
    RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
  }

  /**
   * Resetting both plugins keeps the clock and the trampoline from leaking into later tests in the
   * same JVM.
   */
  @After
  public void tearDown() {
    RxJavaPlugins.reset();
    RxAndroidPlugins.reset();
  }

  /**
   * Both patterns are stored before the start, so the engine reads them when it builds its first
   * notification and no sendKey is needed.
   */
  @Test
  public void startShowsOngoingNotificationFromPatternsAndCounters() {
    AppPreferences.setNotiTitlePattern(app, "speed");
    AppPreferences.setNotiInfoPattern(app, "updown traffic_data");
    counters(10000, 5000, 1000, 500);
    NotificationListener service = startMonitoring();

    // The channel already exists before any sample has run.
    NotificationChannel channel = notificationManager().getNotificationChannel("speed");
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    // With the counters unchanged this sample gives no traffic; the figures asserted below come
    // from the change across the next one.
    sample(1);
    // Deltas: total received 3072 and sent 1024, so 4096 bytes in one second shows as "Speed
    // 4KB/s" with icon k4 and splits into ↑1KB/s and ↓3KB/s. Mobile received 2048 gives "Mobile
    // 2KB".
    counters(10000 + 3072, 5000 + 1024, 1000 + 2048, 500);
    sample(1);

    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("speed", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Speed 4KB/s", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("↑1KB/s ↓3KB/s  Mobile 2KB", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("k4", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
    assertEquals(Notification.PRIORITY_MAX, n.priority);
    assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
  }

  @Test
  public void systemSourceReplacesDayFiguresEveryFifthSample() throws Exception {
    setting(R.string.pref_use_system_api_key, true);
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    // One enabled AppConfig row, for this very package, is what the free token counts as "(1
    // apps)".
    AppConfig ignored = new AppConfig();
    ignored.packageName = app.getPackageName();
    ignored.enabled = true;
    ignored.insert();
    AppPreferences.setNotiTitlePattern(app, "traffic");
    AppPreferences.setNotiInfoPattern(app, "free");
    counters(10000, 5000, 1000, 500);
    NotificationListener service = startMonitoring();
    // The stub reads this array on each query, so changing wifi[0] later changes only what the
    // next query answers; 2048 + 1024 = 3072 bytes shows as Wi-Fi 3KB.
    long[] wifi = {2048, 1024};
    systemStats(service, wifi);

    sample(1);
    // Total received rises by 10000 and mobile received by 1000, yet the title below reads "Mobile
    // 0B Wi-Fi 3KB", so with the system source on the day figures do not follow these counters.
    counters(20000, 5000, 2000, 500);
    sample(1);
    assertEquals("Mobile 0B Wi-Fi 3KB", title(service));
    assertEquals("(1 apps)", shadowOf(service).getLastForegroundNotification().extras
        .getString(Notification.EXTRA_TEXT));
    // Samples three to six keep the old day figure. The seventh, five after the second, queries
    // again and shows 4096 + 1024 = 5120 bytes as 5KB.
    wifi[0] = 4096;
    sample(4);
    assertEquals("Mobile 0B Wi-Fi 3KB", title(service));
    sample(1);
    assertEquals("Mobile 0B Wi-Fi 5KB", title(service));
  }

  @Test
  public void stopStoresPauseHidesMeterAndEndsService() {
    setting(R.string.pref_key_show_floating, true);
    ShadowSettings.setCanDrawOverlays(true);
    ServiceCore.start(app);
    ServiceController<NotificationListener> host = Robolectric.buildService(
        NotificationListener.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    assertEquals(1, windows.getViews().size());

    ServiceCore.stop(app);
    // The stop request reaches the host as a second start command, delivered here with start id 2.
    host.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(AppPreferences.isServicePaused(app));
    assertTrue(windows.getViews().isEmpty());
    assertTrue(shadowOf(host.get()).isStoppedBySelf());
    // The host also asks once to be unbound as a notification listener.
    assertEquals(1, shadowOf(host.get()).getUnbindRequestCount());
    host.destroy(); // the system ends the stopped, unbound service
    // Two more seconds on the clock post nothing, so sampling ended with the service.
    sample(2);
    assertEquals(0, shadowOf(notificationManager()).size());

    // Started again while paused, the host stops itself.
    assertTrue(shadowOf(startMonitoring()).isStoppedBySelf());
  }

  /**
   * Calling the job directly shows that it asks for no further run time and reschedules itself as
   * job 1, 5000 ms out. It also queues a host start marked to force the foreground.
   */
  @Test
  public void keepAliveJobRestartsHostUntilNotificationShows() {
    MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
    assertFalse(job.onStartJob(null));
    JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    JobInfo next = jobs.getPendingJob(1);
    assertEquals(MyJobService.class.getName(), next.getService().getClassName());
    assertEquals(5000, next.getMinLatencyMillis());

    Intent start = shadowOf(app).getNextStartedService();
    assertTrue(start.getBooleanExtra(
        "me.galnetra.android.powerstatus.extra.KEY_IS_FORCE_FOREGROUND", false));
    NotificationListener host = Robolectric.buildService(NotificationListener.class, start)
        .create().startCommand(0, 1).get();
    // Once the host has started from that intent, job 1 is no longer pending, so the chain of
    // delayed jobs ends there.
    assertNull(jobs.getPendingJob(1));

    // From Android 8 the hidden-notification helper leaves the host in the foreground.
    ServiceCore.InnerService inner = Robolectric.buildService(ServiceCore.InnerService.class)
        .create().startCommand(0, 1).get();
    assertFalse(shadowOf(inner).isStoppedBySelf());
    assertFalse(shadowOf(host).isForegroundStopped());
  }

  @Test
  public void hiddenIconSnoozesOwnNotificationThroughListener() throws Exception {
    // Building the host with the listener action and then binding it makes it act as a connected
    // notification listener, not a started monitor.
    ServiceController<NotificationListener> host = Robolectric.buildService(
        NotificationListener.class, new Intent(NotificationListenerService.SERVICE_INTERFACE));
    NotificationListener service = host.create().get();
    host.bind();
    // The system's notification manager as the bound listener reaches it: it records snoozes.
    List<String> snoozed = new ArrayList<>();
    // mNoMan is where the listener base class reaches the system. The proxy answers every call
    // with null and records the second argument of each snooze call, the notification key.
    ReflectionHelpers.setField(service, "mNoMan", Proxy.newProxyInstance(
        INotificationManager.class.getClassLoader(), new Class<?>[] {INotificationManager.class},
        (proxy, method, args) -> {
          if (method.getName().equals("snoozeNotificationUntilFromListener")) {
            snoozed.add((String) args[1]);
          }
          return null;
        }));
    Notification shown = shadowOf(service).getLastForegroundNotification();
    // Only the key of this package's notification may show up in the snooze list; the other.app
    // entry must stay untouched.
    String own = shadowOf(service).addActiveNotification(app.getPackageName(), 1, shown);
    shadowOf(service).addActiveNotification("other.app", 2, shown);

    setting(R.string.pref_key_make_icon_hidden, true);
    sendKey(service, app.getString(R.string.pref_key_make_icon_hidden));
    assertEquals(Arrays.asList(own), snoozed);
    // While the icon is hidden, a repost of the own notification is snoozed again.
    service.onNotificationPosted(service.getActiveNotifications()[0]);
    assertEquals(Arrays.asList(own, own), snoozed);

    setting(R.string.pref_key_make_icon_hidden, false);
    sendKey(service, app.getString(R.string.pref_key_make_icon_hidden));
    // Turning the switch off posts nothing at once; the next sample brings the notification back
    // to the manager.
    assertEquals(0, shadowOf(notificationManager()).size());
    sample(1);
    assertEquals(1, shadowOf(notificationManager()).size());
    // With the switch off, a repost is no longer snoozed, so the count stays at two.
    service.onNotificationPosted(service.getActiveNotifications()[0]);
    assertEquals(2, snoozed.size());
  }

  @Test
  public void patternTokensRenderTheirFigures() throws Exception {
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setSSID("home");
    shadowOf(wifi).setRssi(-50);
    shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    AppPreferences.setNotiTitlePattern(app, "traffic traffic_wifi");
    AppPreferences.setNotiInfoPattern(app, "netname free unknown month");
    counters(10000, 5000, 1000, 500);
    NotificationListener service = startMonitoring();
    // The connection info alone is not enough; this CONNECTED wifi broadcast is what lets the
    // netname token show the SSID.
    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
        WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    sample(1);
    // Total in 5120 + 3072 = 8192 and mobile 1024 + 1024 = 2048 give Mobile 2KB and Wi-Fi 8192 −
    // 2048 = 6144, which is 6KB. Tokens are joined by two spaces. Free and the unknown token add
    // nothing, and month shows the 2KB mobile figure.
    counters(10000 + 5120, 5000 + 3072, 1000 + 1024, 500 + 1024);
    sample(1);

    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("Mobile 2KB Wi-Fi 6KB  Wi-Fi 6KB", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("\"home\" 99%  Month 2KB", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void iconPriorityAndLockScreenFollowSettings() throws Exception {
    // These three switches are written before the start, so the first notification already
    // reflects them; the later changes need sendKey to reach the running host.
    setting(R.string.pref_key_icon_presentation_speed, true);
    setting(R.string.pref_hide_on_status_key, true);
    setting(R.string.pref_key_hide_on_lock_screen, true);
    NotificationListener service = startMonitoring();
    sample(1);
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
    assertEquals(Notification.PRIORITY_MIN, n.priority);
    assertEquals(Notification.VISIBILITY_SECRET, n.visibility);

    setting(R.string.pref_key_icon_presentation_speed, false);
    sendKey(service, app.getString(R.string.pref_key_icon_presentation_speed));
    sample(1);
    n = shadowOf(service).getLastForegroundNotification();
    assertEquals(Icon.TYPE_RESOURCE, n.getSmallIcon().getType());
    setting(R.string.pref_key_quick_setting, true);
    sendKey(service, app.getString(R.string.pref_key_quick_setting));
    sample(1);
    n = shadowOf(service).getLastForegroundNotification();
    assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
  }

  /**
   * For every start day 1..31 the range must run from a midnight to now and span less than a
   * month. The day and month are checked only for start days not after today, since later days
   * fall in an earlier month.
   */
  @Test
  public void monthRangeStartsAtMidnightOfStartDayWithinOneMonth() {
    for (int day = 1; day <= 31; day++) {
      Calendar now = Calendar.getInstance();
      Pair<Long, Long> range = ServiceCore.getMonthRange(day);
      Calendar start = Calendar.getInstance();
      start.setTimeInMillis(range.first);
      // None of these fields can be negative, so a zero sum means each one is zero.
      assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE)
          + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
      assertTrue(range.first <= range.second);
      assertTrue(Math.abs(range.second - now.getTimeInMillis()) < 1000);
      if (day <= now.get(Calendar.DAY_OF_MONTH)) {
        assertEquals(day, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(now.get(Calendar.MONTH), start.get(Calendar.MONTH));
      }
      // One month after the start must already lie past the end, which keeps the range shorter
      // than a month even for start day 31.
      start.add(Calendar.MONTH, 1);
      assertTrue("start day " + day, start.getTimeInMillis() > range.second);
    }
  }

  @Test
  public void monthFigureSumsBillingMonthRowsPlusOffset() throws Exception {
    // With start day 1, the range begins at midnight on the first of this month.
    long monthStart = ServiceCore.getMonthRange(1).first;
    int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
    record(monthStart, hour, 1024 * 1024);
    // This row is dated one day before the month start, so its 5MB stays out of the month figure.
    record(monthStart - 24 * 3600 * 1000L, 5, 5 * 1024 * 1024);
    AppPreferences.setNotiTitlePattern(app, "month");
    NotificationListener service = startMonitoring();
    sample(1);
    assertEquals("Month 1MB", title(service));

    Calendar now = Calendar.getInstance();
    AppPreferences.setMonthDataOffset(app, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
        1024 * 1024);
    // The key sent carries year and month joined onto the prefix, just as the offset was stored
    // for them, so the engine reloads the offset and the figure becomes 1MB + 1MB = 2MB.
    sendKey(service, "KEY_MONTH_DATA_OFFSET" + now.get(Calendar.YEAR) + now.get(Calendar.MONTH));
    sample(1);
    assertEquals("Month 2MB", title(service));
  }

  /**
   * ServiceCore.start only queues an intent; the host exists once Robolectric builds it from that
   * intent and delivers start id 1.
   */
  private NotificationListener startMonitoring() {
    ServiceCore.start(app);
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(NotificationListener.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(NotificationListener.class, intent).create()
        .startCommand(0, 1).get();
  }

  /** Runs the given number of one-second samples. */
  private void sample(int seconds) {
    // Each second on the clock fires the periodic sample once; idling the main looper then runs
    // whatever that sample posted there.
    clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String title(NotificationListener service) {
    return shadowOf(service).getLastForegroundNotification().extras
        .getString(Notification.EXTRA_TITLE);
  }

  /**
   * This only writes the value; a running host learns of it only through sendKey.
   */
  private void setting(int key, boolean value) {
    MultiprocessPreferences.reader(app).edit().putBoolean(app.getString(key), value).apply();
  }

  /** Tells the running service that a setting changed, as MessengerClient does. */
  private void sendKey(NotificationListener service, String key) throws Exception {
    Bundle data = new Bundle();
    data.putString("key", key);
    // Binding with a plain component intent returns the binder that the Messenger wraps. The
    // message carries what 0 and the key in its Bundle.
    new Messenger(service.onBind(new Intent(app, NotificationListener.class)))
        .send(Message.obtain(null, 0, data));
    // The handler runs on the main looper, so it must idle before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Writes one hourly row whose total equals its mobile bytes, so the month token has mobile
   * traffic to add up.
   */
  private static void record(long date, int hour, long mobileBytes) {
    DailyTrafficRecord row = new DailyTrafficRecord(date, hour);
    row.setMobileBytes(mobileBytes);
    row.setTotalBytes(mobileBytes);
    row.insert();
  }

  /**
   * The system's usage statistics as the service's NetworkStatsManager reads them: each query
   * answers one bucket of wifi[0] received and wifi[1] sent bytes.
   */
  private static void systemStats(ContextWrapper service, long[] wifi) {
    // Only getSummaryForAllUid answers, with one wlan0 entry whose received and sent bytes are
    // read from the array at call time. Every other session call returns null.
    INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
        INetworkStatsSession.class.getClassLoader(), new Class<?>[] {INetworkStatsSession.class},
        (proxy, method, args) -> method.getName().equals("getSummaryForAllUid")
            ? new android.net.NetworkStats(0, 1).insertEntry("wlan0", 1000, 0, 0, wifi[0], 1,
                wifi[1], 1, 0)
            : null);
    INetworkStatsService system = (INetworkStatsService) Proxy.newProxyInstance(
        INetworkStatsService.class.getClassLoader(), new Class<?>[] {INetworkStatsService.class},
        (proxy, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
    // The manager is registered on the service's base context, the one the service looks system
    // services up on.
    ShadowContextImpl base = Shadow.extract(service.getBaseContext());
    base.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(service, system));
  }

  /**
   * These are absolute counters; the engine shows the change between two samples, so tests set
   * them once before a sample and again before the next.
   */
  private static void counters(int totalRx, int totalTx, int mobileRx, int mobileTx) {
    ShadowTrafficStats.setTotalRxBytes(totalRx);
    ShadowTrafficStats.setTotalTxBytes(totalTx);
    ShadowTrafficStats.setMobileRxBytes(mobileRx);
    ShadowTrafficStats.setMobileTxBytes(mobileTx);
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
