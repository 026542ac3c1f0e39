/*
 * The main screen and its statistics pages: MainActivity hosting StatisticsFragment (paused flag,
 * service start, disclaimer, three tabs), the day, month and year pages read from the stored
 * hourly rows, picking another period, toggling the series from the sum row, pull to refresh, and
 * the first-run permission explanation that the pages wait for.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test stores hourly rows, launches MainActivity and reads the pages' list rows: 0 is the
 * picker, 1 the chart, 2 the sums, 3 the time, and 4 onward the app rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsPagesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // The pages read the database on the io scheduler; run that work in place.
    RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    AppPreferences.setDonateClicked(app, true);
  }

  @After
  public void tearDown() {
    // Resetting removes the scheduler override so that it does not carry into other test classes.
    RxJavaPlugins.reset();
  }

  @Test
  public void mainScreenStartsMonitoringShowsTabsAndDisclaimer() {
    // With the first-permission flag cleared, no permission explanation opens, so the latest
    // dialog is the disclaimer.
    AppPreferences.clearFirstPermission(app);
    AppPreferences.setServicePaused(app, true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    idle();
    // Launching the screen clears the paused flag and starts NotificationListener.
    assertFalse(AppPreferences.isServicePaused(app));
    assertEquals(NotificationListener.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    TabLayout tabs = a.findViewById(R.id.tabs);
    assertEquals(3, tabs.getTabCount());
    assertEquals("Day", tabs.getTabAt(0).getText());
    assertEquals("Month", tabs.getTabAt(1).getText());
    assertEquals("Year", tabs.getTabAt(2).getText());

    AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.disclaimer_body),
        ((TextView) disclaimer.findViewById(android.R.id.message)).getText().toString());
    disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(AppPreferences.isDisclaimerShown(app));
    // A second launch after accepting opens no new dialog, so the latest dialog is still the old
    // disclaimer.
    Robolectric.buildActivity(MainActivity.class).setup().visible();
    idle();
    assertEquals(disclaimer, ShadowDialog.getLatestDialog());

    // Quitting instead stops the service and closes the screen; the disclaimer stays due.
    AppPreferences.setDisclaimerShown(app, false);
    a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(a.isFinishing());
    assertFalse(AppPreferences.isDisclaimerShown(app));
    Intent last = null;
    // The queue is drained so that the check sees the last service started, which is the stop
    // action.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) last = i;
    assertEquals("me.galnetra.android.powerstatus.action.ACTION_STOP", last.getAction());
  }

  @Test
  public void dayPageChartsTodaysStoredHours() {
    long today = AppUtils.getDayStartMillis();
    // Each row is one hour: its date start, its hour, its mobile bytes and its total bytes;
    // yesterday's row must not appear.
    insert(today, 3, 1000, 5000);
    insert(today, 5, 20000, 20000);
    insert(addDays(today, -1), 3, 7777, 7777);
    MainActivity a = start();
    StatisticsPageView day = page(a, 0);

    // Rows: picker, chart, sum, time.
    assertEquals(AppUtils.formatDate(today), picker(day).getText().toString());
    assertEquals(View.VISIBLE, picker(day).getVisibility());
    IBarDataSet bars = bars(day);
    assertEquals(a.getString(R.string.traffic), bars.getLabel());
    assertEquals(24, bars.getEntryCount());
    for (int h = 0; h < 24; h++) {
      BarEntry e = bars.getEntryForIndex(h);
      assertEquals(h, e.getX(), 0);
      // Each bar stacks mobile on wifi, where wifi is total minus mobile; hour 3 with 1000 and
      // 5000 gives {1000, 4000}.
      float[] expected = h == 3 ? new float[]{1000, 4000} : h == 5 ? new float[]{20000, 0} : new float[]{0, 0};
      assertArrayEquals("hour " + h, expected, e.getYVals(), 0);
    }
    // Sums: mobile 1000 + 20000 = 21000, and total 5000 + 20000 = 25000.
    assertSums(day, 21000, 25000);
    assertEquals(AppUtils.formatDate(today),
        ((TextView) row(day, 3).findViewById(R.id.titleTime)).getText().toString());
  }

  @Test
  public void monthPageChartsDaysOfThisMonthOnly() {
    Calendar c = Calendar.getInstance();
    // Clearing zeroes the time fields, so first is midnight of day 1.
    c.clear();
    Calendar now = Calendar.getInstance();
    c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
    long first = c.getTimeInMillis();
    int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
    long last = addDays(first, days - 1);
    // The rows one day before the month and one day after its last day must not count.
    insert(addDays(first, -1), 23, 7, 7);
    insert(first, 1, 100, 300);
    insert(first, 2, 50, 50);
    insert(last, 23, 0, 800);
    insert(addDays(first, days), 0, 9, 9);
    MainActivity a = start();
    StatisticsPageView month = showTab(a, 1);

    assertEquals(AppUtils.formatMonthYear(a, first), picker(month).getText().toString());
    IBarDataSet bars = bars(month);
    assertEquals(days, bars.getEntryCount());
    for (int d = 1; d <= days; d++) {
      BarEntry e = bars.getEntryForIndex(d - 1);
      assertEquals(d, e.getX(), 0);
      // Day 1 sums hours 1 and 2: mobile 100 + 50 = 150, total 300 + 50 = 350, which gives {150,
      // 200}.
      float[] expected = d == 1 ? new float[]{150, 200} : d == days ? new float[]{0, 800} : new float[]{0, 0};
      assertArrayEquals("day " + d, expected, e.getYVals(), 0);
    }
    assertSums(month, 150, 1150);
  }

  @Test
  public void monthPageKeepsDaysInPlaceAcrossClockChange() {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is switched to one with daylight saving and is restored in finally.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      // Last year's March, whose clocks went forward: its days are not all 24 hours long.
      int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
      // With fixed 24-hour steps from March 1, the last bucket would run to 01:00 on April 1 and
      // take in the 9-byte April row, giving {9, 800}.
      insert(dayStart(year, Calendar.MARCH, 31), 23, 0, 800);
      insert(dayStart(year, Calendar.APRIL, 1), 0, 9, 9);
      MainActivity a = start();
      StatisticsPageView month = showTab(a, 1);
      AlertDialog dialog = openMonthYearPicker(a, month);
      ((NumberPicker) dialog.findViewById(R.id.picker_month)).setValue(Calendar.MARCH + 1);
      ((NumberPicker) dialog.findViewById(R.id.picker_year)).setValue(year);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      IBarDataSet bars = bars(month);
      assertEquals(31, bars.getEntryCount());
      assertArrayEquals(new float[]{0, 0}, bars.getEntryForIndex(29).getYVals(), 0);
      assertArrayEquals(new float[]{0, 800}, bars.getEntryForIndex(30).getYVals(), 0);
      assertSums(month, 0, 800);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void yearPageChartsMonthsOfThisYearOnly() {
    int year = Calendar.getInstance().get(Calendar.YEAR);
    // The rows on the last day of the year before and the first day of the year after must not
    // count.
    insert(dayStart(year - 1, Calendar.DECEMBER, 31), 5, 7, 7);
    insert(dayStart(year, Calendar.JANUARY, 1), 0, 100, 300);
    insert(dayStart(year, Calendar.JANUARY, 31), 12, 50, 50);
    insert(dayStart(year, Calendar.DECEMBER, 31), 23, 0, 800);
    insert(dayStart(year + 1, Calendar.JANUARY, 1), 0, 9, 9);
    MainActivity a = start();
    StatisticsPageView page = showTab(a, 2);

    assertEquals(AppUtils.formatYear(a, dayStart(year, 0, 1)), picker(page).getText().toString());
    IBarDataSet bars = bars(page);
    assertEquals(12, bars.getEntryCount());
    for (int m = 1; m <= 12; m++) {
      BarEntry e = bars.getEntryForIndex(m - 1);
      assertEquals(m, e.getX(), 0);
      // January holds 100/300 and 50/50, which gives mobile 150 and wifi 350 - 150 = 200.
      float[] expected = m == 1 ? new float[]{150, 200} : m == 12 ? new float[]{0, 800} : new float[]{0, 0};
      assertArrayEquals("month " + m, expected, e.getYVals(), 0);
    }
    assertSums(page, 150, 1150);
  }

  @Test
  public void pickingAnotherPeriodReloadsEachPage() {
    Calendar now = Calendar.getInstance();
    long yesterday = addDays(AppUtils.getDayStartMillis(), -1);
    // Hour 7 with 3000 mobile out of 9000 gives {3000, 6000} once yesterday is picked.
    insert(yesterday, 7, 3000, 9000);
    Calendar prev = Calendar.getInstance();
    prev.setTimeInMillis(AppUtils.getDayStartMillis());
    prev.set(Calendar.DAY_OF_MONTH, 1);
    prev.add(Calendar.MONTH, -1);
    // Day 10 of the month before, hour 1: 40 out of 90 gives {40, 50} at index 9.
    insert(addDays(prev.getTimeInMillis(), 9), 1, 40, 90);
    long lastYearJune = dayStart(now.get(Calendar.YEAR) - 1, Calendar.JUNE, 1);
    insert(lastYearJune, 0, 500, 600);
    MainActivity a = start();

    StatisticsPageView day = page(a, 0);
    picker(day).performClick();
    idle();
    // This date picker is a framework fragment, so it is found through getFragmentManager and not
    // through the support manager.
    DatePickerDialog dpd = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("Datepickerdialog");
    Calendar y = Calendar.getInstance();
    y.setTimeInMillis(yesterday);
    // Picking a day only marks it; the OK button applies it and reloads the page.
    dpd.onDayOfMonthSelected(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
    dpd.getDialog().findViewById(R.id.mdtp_ok).performClick();
    idle();
    assertEquals(AppUtils.formatDate(yesterday), picker(day).getText().toString());
    assertArrayEquals(new float[]{3000, 6000}, bars(day).getEntryForIndex(7).getYVals(), 0);
    assertSums(day, 3000, 9000);

    StatisticsPageView month = showTab(a, 1);
    AlertDialog dialog = openMonthYearPicker(a, month);
    // The month picker is shown for the month page and hidden for the year page.
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.picker_month).getVisibility());
    ((NumberPicker) dialog.findViewById(R.id.picker_month)).setValue(prev.get(Calendar.MONTH) + 1);
    ((NumberPicker) dialog.findViewById(R.id.picker_year)).setValue(prev.get(Calendar.YEAR));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(AppUtils.formatMonthYear(a, prev.getTimeInMillis()), picker(month).getText().toString());
    assertEquals(prev.getActualMaximum(Calendar.DAY_OF_MONTH), bars(month).getEntryCount());
    assertArrayEquals(new float[]{40, 50}, bars(month).getEntryForIndex(9).getYVals(), 0);

    StatisticsPageView year = showTab(a, 2);
    dialog = openMonthYearPicker(a, year);
    assertEquals(View.GONE, dialog.findViewById(R.id.picker_month).getVisibility());
    ((NumberPicker) dialog.findViewById(R.id.picker_year)).setValue(now.get(Calendar.YEAR) - 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(AppUtils.formatYear(a, lastYearJune), picker(year).getText().toString());
    // June is index 5, and 500 out of 600 gives {500, 100}.
    assertArrayEquals(new float[]{500, 100}, bars(year).getEntryForIndex(5).getYVals(), 0);
  }

  @Test
  public void sumRowTogglesMobileAndWifiSeries() {
    insert(AppUtils.getDayStartMillis(), 2, 1000, 3000);
    MainActivity a = start();
    StatisticsPageView day = page(a, 0);
    // The per-app rows of the period, as the usage loader hands them to the page.
    day.showEntries(Arrays.asList(app("A", 500, 0), app("B", 100, 900), app("C", 0, 0)));
    idle();
    // Rows with zero bytes are left out, and the rest are ordered by bytes in the shown series: B
    // with 1000 comes before A with 500.
    assertAppRows(day, "B", "A");

    // Tapping the mobile cell turns off the mobile series; the chart then shows wifi, 3000 - 1000
    // = 2000 at hour 2, and only B has wifi bytes.
    row(day, 2).findViewById(R.id.mobile).performClick();
    idle();
    assertEquals(a.getString(R.string.wifi), bars(day).getLabel());
    assertEquals(2000, bars(day).getEntryForIndex(2).getY(), 0);
    assertEquals(ContextCompat.getColor(a, R.color.dividerLine), background(row(day, 2).findViewById(R.id.mobile)));
    assertEquals(ContextCompat.getColor(a, R.color.wifiLine), background(row(day, 2).findViewById(R.id.wifi)));
    assertAppRows(day, "B");

    // With both series off, the chart has no entries.
    row(day, 2).findViewById(R.id.wifi).performClick();
    idle();
    assertEquals(0, bars(day).getEntryCount());

    // Tapping mobile again turns on mobile alone; A with 500 now comes before B with 100, and the
    // sums do not depend on the toggles.
    row(day, 2).findViewById(R.id.mobile).performClick();
    idle();
    assertEquals(a.getString(R.string.data), bars(day).getLabel());
    assertEquals(1000, bars(day).getEntryForIndex(2).getY(), 0);
    assertAppRows(day, "A", "B");
    assertSums(day, 1000, 3000);
  }

  @Test
  public void pullToRefreshReloadsThePage() {
    long today = AppUtils.getDayStartMillis();
    insert(today, 4, 10, 20);
    MainActivity a = start();
    StatisticsPageView day = page(a, 0);
    // getY of a stacked bar is the sum of its parts, which is the row's total.
    assertEquals(20, bars(day).getEntryForIndex(4).getY(), 0);
    // This row is stored after the page has loaded, so it shows only after a refresh.
    insert(today, 9, 300, 700);

    SwipeRefreshLayout refresh = day.getRootView().findViewById(R.id.refresh_layout);
    // A finger drags the list down far enough to refresh and lets go: the layout starts refreshing.
    long t = SystemClock.uptimeMillis();
    // The touch goes down at y 50 and then moves in 30-pixel steps to 650, far enough to start a
    // refresh.
    refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
    for (int y = 80; y <= 650; y += 30) {
      refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
    }
    refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 650, 0));
    assertTrue(refresh.isRefreshing());
    // The pull ends in the layout's refresh listener once its spinner animation has run; the
    // animation does not run here, so the listener is called as the layout would.
    try {
      // The listener is read from the layout's private field, because the layout offers no getter
      // for it.
      java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
      listener.setAccessible(true);
      ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    assertEquals(700, bars(day).getEntryForIndex(9).getY(), 0);
    // After the reload, mobile is 10 + 300 = 310 and total is 20 + 700 = 720, and the spinner has
    // stopped.
    assertSums(day, 310, 720);
    assertFalse(refresh.isRefreshing());
  }

  @Test
  public void firstRunPageWaitsForPermissionExplanation() {
    // The state of the start screen: until the explanation is answered nothing is loaded, so the
    // picker row is blank and the chart has no entries to draw.
    insert(AppUtils.getDayStartMillis(), 6, 100, 400);
    // The first-permission flag is not cleared here, so the permission explanation is the latest
    // dialog.
    AppPreferences.setDisclaimerShown(app, true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    idle();
    StatisticsPageView day = page(a, 0);
    AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.dialog_grant_traffic_stats_permission),
        ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
    assertEquals(View.INVISIBLE, picker(day).getVisibility());
    assertTrue(((BarChart) row(day, 1)).getBarData().getDataSets().isEmpty());

    // Accepting the explanation clears the flag and starts the load: hour 6 with 100 out of 400
    // gives {100, 300}.
    explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(AppPreferences.isFirstPermission(app));
    assertEquals(View.VISIBLE, picker(day).getVisibility());
    assertArrayEquals(new float[]{100, 300}, bars(day).getEntryForIndex(6).getYVals(), 0);
  }

  /**
   * Clears the first-permission flag and marks the disclaimer as shown, so no dialog holds back
   * loading; visible() attaches the views.
   */
  private MainActivity start() {
    AppPreferences.clearFirstPermission(app);
    AppPreferences.setDisclaimerShown(app, true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    idle();
    return a;
  }

  /**
   * type 0 is day, 1 is month and 2 is year; the fragment's presenter is the page view; the result
   * is null if no such fragment exists yet.
   */
  private static StatisticsPageView page(MainActivity a, int type) {
    for (Fragment f : a.getSupportFragmentManager().getFragments()) {
      if (f instanceof StatisticsPageFragment
          && f.getArguments().getInt(StatisticsPageFragment.KEY_STATISTICS_TYPE) == type) {
        return (StatisticsPageView) ((StatisticsPageFragment) f).getPresenter();
      }
    }
    return null;
  }

  /**
   * Idling after the tab is selected lets its page be created and loaded.
   */
  private static StatisticsPageView showTab(MainActivity a, int type) {
    ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(type).select();
    idle();
    return page(a, type);
  }

  private static AlertDialog openMonthYearPicker(MainActivity a, StatisticsPageView page) {
    picker(page).performClick();
    idle();
    DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MonthYearPickerDialog");
    return (AlertDialog) f.getDialog();
  }

  /** Row pos of the page's list, after laying the screen out. */
  private static View row(StatisticsPageView page, int pos) {
    // The screen is laid out at a fixed 480×2400, so the rows up to the app rows have view
    // holders.
    View root = page.getActivity().getWindow().getDecorView();
    // A layout can make a page visible, which starts its load: run that and lay out again.
    for (int i = 0; i < 2; i++) {
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 2400);
      idle();
    }
    android.support.v7.widget.RecyclerView.ViewHolder h = page.recyclerView.findViewHolderForAdapterPosition(pos);
    // A position with no laid-out view gives null, which assertAppRows uses to detect the end of
    // the list.
    return h == null ? null : h.itemView;
  }

  private static TextView picker(StatisticsPageView page) {
    return row(page, 0).findViewById(R.id.selector);
  }

  /** The one data set that the page's chart shows. */
  private static IBarDataSet bars(StatisticsPageView page) {
    BarChart chart = (BarChart) row(page, 1);
    // The chart must hold exactly one data set; with both series off, that set has no entries.
    assertEquals(1, chart.getBarData().getDataSets().size());
    return chart.getBarData().getDataSets().get(0);
  }

  private static void assertSums(StatisticsPageView page, long mobile, long total) {
    View sum = row(page, 2);
    assertEquals(AppUtils.formatBytes(mobile), ((TextView) sum.findViewById(R.id.mobileTotal)).getText().toString());
    // The wifi figure is total minus mobile; for example 25000 - 21000 = 4000.
    assertEquals(AppUtils.formatBytes(total - mobile), ((TextView) sum.findViewById(R.id.wifiTotal)).getText().toString());
    assertEquals(AppUtils.formatBytes(total), ((TextView) sum.findViewById(R.id.allTotal)).getText().toString());
  }

  private static void assertAppRows(StatisticsPageView page, String... names) {
    for (int i = 0; i < names.length; i++) {
      assertEquals(names[i], ((TextView) row(page, 4 + i).findViewById(R.id.appName)).getText().toString());
    }
    // The row right after the last expected name must not exist.
    assertNull(row(page, 4 + names.length));
  }

  private static int background(View v) {
    return ((ColorDrawable) v.getBackground()).getColor();
  }

  /**
   * Builds an entry with only a name and byte counts, as the page needs for its app rows.
   */
  private static AppTrafficEntry app(String name, long mobile, long wifi) {
    AppTrafficEntry e = new AppTrafficEntry();
    e.appName = name;
    e.mobileBytes = mobile;
    e.wifiBytes = wifi;
    return e;
  }

  private static void insert(long date, int hour, long mobile, long total) {
    DailyTrafficRecord r = new DailyTrafficRecord(date, hour);
    r.setMobileBytes(mobile);
    r.setTotalBytes(total);
    r.insert();
  }

  /**
   * Calendar adds calendar days, so across a clock change the time of day stays the same.
   */
  private static long addDays(long time, int days) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTimeInMillis();
  }

  /**
   * The month is zero-based, and clear() leaves the time at midnight in the default zone.
   */
  private static long dayStart(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(year, month, day);
    return c.getTimeInMillis();
  }

  private static void idle() {
    // Runs all the tasks queued on the main looper, including posted results and fragment
    // transactions.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
