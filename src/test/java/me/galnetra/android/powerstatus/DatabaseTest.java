/*
 * Tests of the database: the monitoring service adds each second's traffic to the hour's row of
 * DailyUsage2, which the day and month statistics read back, and its day and billing-month totals
 * count the live hour once; reset empties the database and relaunches the app; an app
 * ticked in the ignored-apps list is ignored by the service from its start.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  private static final long MB = 1 << 20;
  private static final long HOUR = TimeUnit.HOURS.toMillis(1);
  private static final long DAY = TimeUnit.DAYS.toMillis(1);

  private final Application app = RuntimeEnvironment.getApplication();
  private final TestScheduler io = new TestScheduler();
  private TimeZone zone;
  private long today;
  private ServiceController<NotificationListener> service;

  @Before
  public void setUp() throws Exception {
    // The local clock stands at 12:30 (a zone made for it), so no hour or day ends in a test.
    zone = TimeZone.getDefault();
    setClock(12 * HOUR + HOUR / 2);
    RxJavaPlugins.setIoSchedulerHandler(s -> io);
    newProcess();
  }

  @After
  public void tearDown() {
    RxJavaPlugins.reset();
    TimeZone.setDefault(zone);
  }

  @Test
  public void serviceRecordsTheHourThatDayAndMonthStatisticsReadBack() {
    row(today, 11, 3 * MB, 4 * MB);
    row(today, 12, 5 * MB, 6 * MB);
    Calendar month = Calendar.getInstance();
    month.setTimeInMillis(today);
    month.set(Calendar.DAY_OF_MONTH, 1);
    row(month.getTimeInMillis() - DAY, 23, MB, MB); // last month's last day
    month.add(Calendar.MONTH, 1);
    row(month.getTimeInMillis(), 0, MB, MB); // next month's first day

    startService();
    sample(100 * MB, 50 * MB);
    for (int i = 0; i < 5; i++) {
      sample(102 * MB, 51 * MB); // the sixth sample saves the hour: 5+1 MB mobile, 6+2 MB in all
    }

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    StatisticsPageFragment day = page(activity, 0);
    StatisticsPageFragment monthPage = page(activity, 1);
    day.loadHourStats(today);
    runQueries();
    assertSum(day, 12 * MB, 9 * MB); // hours 11 and 12: 4 + 8 MB, 3 + 6 MB of it mobile
    Calendar now = Calendar.getInstance();
    monthPage.loadMonthStats(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    runQueries();
    assertSum(monthPage, 12 * MB, 9 * MB);
  }

  @Test
  public void dayAndBillingMonthTotalsCountTheLiveHourOnce() {
    // The billing month starts yesterday: rows of the day before are outside it.
    Calendar yesterday = Calendar.getInstance();
    yesterday.setTimeInMillis(today - DAY);
    AppPreferences.setMonthStartDay(app, yesterday.get(Calendar.DAY_OF_MONTH));
    AppPreferences.setNotiTitlePattern(app, "month");
    row(today - 2 * DAY, 12, 20 * MB, 20 * MB);
    row(today - DAY, 5, 7 * MB, 7 * MB);
    row(today, 11, 3 * MB, 4 * MB);
    row(today, 12, 5 * MB, 6 * MB);

    startService();
    sample(100 * MB, 50 * MB);
    sample(102 * MB, 51 * MB);
    // Day: mobile 3 + (5 + 1), Wi-Fi (4 + 6 + 2) - 9; month: 7 + 9 of mobile.
    assertEquals("Month 16MB", notification(Notification.EXTRA_TITLE));
    assertEquals("Mobile 9MB  Wi-Fi 3MB", notification(Notification.EXTRA_TEXT));
  }

  @Test
  public void unsavedSamplesAreSavedWhenTheHourEndsAndWhenTheServiceStops() throws Exception {
    startService();
    // Rows are keyed by the start of the day, so the hour must really end: 3 s before 13:00.
    setClock(13 * HOUR - 3000);
    sample(100 * MB, 50 * MB);
    sample(101 * MB, 51 * MB);
    while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 12) {
      Thread.sleep(20);
    }
    sample(103 * MB, 53 * MB); // hour 12 is saved with 1 MB, hour 13 starts with 2 MB
    assertEquals("Mobile 3MB  Wi-Fi 0B", notification(Notification.EXTRA_TEXT));
    sample(104 * MB, 54 * MB);
    service.destroy();

    newProcess();
    startService();
    sample(104 * MB, 54 * MB);
    assertEquals("Mobile 4MB  Wi-Fi 0B", notification(Notification.EXTRA_TEXT));
  }

  @Test
  public void resetEmptiesTheTablesAndRelaunchesTheApp() {
    DailyTrafficRecord record = row(today, 11, MB, MB);
    AppConfig config = tick("com.example.ticked");
    startService();

    ServiceCore.resetData(app);
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

    assertFalse(record.exists());
    assertFalse(config.exists());
    assertEquals(LaunchAppActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void tickedAppsAreIgnoredFromTheServiceStart() {
    install("com.example.ticked", 10123);
    install("com.example.unticked", 10124);
    tick("com.example.ticked");
    tick("com.example.gone"); // ticked, then uninstalled: skipped
    AppConfig unticked = tick("com.example.unticked");
    unticked.enabled = false;
    unticked.onDisabled();
    AppPreferences.setUseSystemApi(app, true);
    AppPreferences.setNotiTitlePattern(app, "free");

    startService();
    assertEquals("(1" + app.getString(R.string.count_unit) + ")", notification(Notification.EXTRA_TITLE));
  }

  /** A new process: the sandbox keeps statics between tests, Android would not. */
  private static void newProcess() throws Exception {
    Field instance = ServiceCore.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Sets the local time of day through the default time zone. */
  private void setClock(long timeOfDay) {
    long utc = Calendar.getInstance().getTimeInMillis() % DAY;
    TimeZone.setDefault(new SimpleTimeZone((int) (timeOfDay - utc), "T"));
    today = AppUtils.getDayStartMillis();
  }

  private void startService() {
    service = Robolectric.buildService(NotificationListener.class).create().startCommand(0, 1);
  }

  /** Sets the byte counters since boot (received only), then lets one second pass. */
  private void sample(long total, long mobile) {
    ShadowTrafficStats.setTotalRxBytes((int) total);
    ShadowTrafficStats.setTotalTxBytes(0);
    ShadowTrafficStats.setMobileRxBytes((int) mobile);
    ShadowTrafficStats.setMobileTxBytes(0);
    io.advanceTimeBy(1, TimeUnit.SECONDS);
    runQueries();
  }

  private void runQueries() {
    for (int i = 0; i < 3; i++) {
      io.triggerActions();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static DailyTrafficRecord row(long date, int hour, long mobile, long total) {
    DailyTrafficRecord record = new DailyTrafficRecord(date, hour);
    record.setMobileBytes(mobile);
    record.setTotalBytes(total);
    record.insert();
    return record;
  }

  /** As the ignored-apps list saves a tick. */
  private static AppConfig tick(String packageName) {
    AppConfig config = new AppConfig();
    config.setPackageName(packageName);
    config.enabled = true;
    config.onEnabled();
    return config;
  }

  private void install(String packageName, int uid) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private String notification(String extra) {
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    return notification.extras.getCharSequence(extra).toString();
  }

  private static StatisticsPageFragment page(MainActivity activity, int type) {
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof StatisticsPageFragment
          && fragment.getArguments().getInt(StatisticsPageFragment.KEY_STATISTICS_TYPE) == type) {
        return (StatisticsPageFragment) fragment;
      }
    }
    throw new AssertionError("no page " + type);
  }

  /** The page's sum row: all traffic and the mobile part. */
  private static void assertSum(StatisticsPageFragment page, long all, long mobile) {
    RecyclerView list = page.getView().findViewById(R.id.recycler_view);
    UsageAdapter.UsageItem sum = ((UsageAdapter) list.getAdapter()).getDataModel().getRows().get(2);
    assertEquals(all, sum.allTotal);
    assertEquals(mobile, sum.mobileTotal);
  }
}
