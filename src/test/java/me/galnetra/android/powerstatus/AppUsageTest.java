/*
 * Per-app traffic of a statistics page and its app rows, the per-app speed window, the
 * overlay-permission screen and the app detail screen. The system's per-uid figures
 * come from NetworkStatsManager, which Robolectric does not fake: two small shadows below serve
 * the buckets of each network type from the test's table.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ad.sffw.android.safafalkfj.R;

/**
 * These two shadows back every NetworkStatsManager and NetworkStats in these tests, so the app's
 * summary queries read the static buckets table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppUsageTest.StatsManagerShadow.class, AppUsageTest.StatsShadow.class})
public class AppUsageTest {
    /** Network type -> rows {uid, rx bytes, tx bytes, growth per query}. */
    static final Map<Integer, List<long[]>> buckets = new HashMap<>();
    // Counts querySummary calls of every network type since setUp. Each call's count sets how far
    // the rx of a row has grown.
    static int queries;

    private final Application app = RuntimeEnvironment.getApplication();

    @Implements(NetworkStatsManager.class)
    public static class StatsManagerShadow {
        @Implementation
        protected NetworkStats querySummary(int type, String subscriberId, long start, long end) {
            // n is the number of earlier queries of any type. A row {10077, 5000, 0, 300}
            // therefore reports rx 5000 when n is 0, 5300 when n is 1 and 5600 when n is 2, while
            // tx never changes. The subscriber and the time window are ignored.
            int n = queries++;
            Deque<long[]> rows = new ArrayDeque<>();
            // A network type with no rows yields stats with no buckets.
            for (long[] r : buckets.getOrDefault(type, new ArrayList<>())) {
                // New arrays are built each time, so the table is never aliased. A test that edits
                // a growth value changes only the queries made after the edit.
                rows.add(new long[]{r[0], r[1] + n * r[3], r[2]});
            }
            // newInstanceOf creates the NetworkStats without running its constructor.
            // Shadow.extract returns the StatsShadow attached to it, which then hands out these
            // rows.
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            ((StatsShadow) Shadow.extract(stats)).rows = rows;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class StatsShadow {
        /**
         * Buckets still to hand out, taken from the front in table order.
         */
        Deque<long[]> rows;

        @Implementation
        protected boolean hasNextBucket() {
            return !rows.isEmpty();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            // This is only reached after hasNextBucket returned true; on an empty deque poll would
            // return null.
            long[] r = rows.poll();
            // Bucket has no public setters, so its private fields are written by reflection. The
            // uid is narrowed back to int from the long row.
            ReflectionHelpers.setField(bucket, "mUid", (int) r[0]);
            ReflectionHelpers.setField(bucket, "mRxBytes", r[1]);
            ReflectionHelpers.setField(bucket, "mTxBytes", r[2]);
            return true;
        }

        /**
         * Nothing to release. The shadow replaces the real close, which would otherwise run on a
         * NetworkStats that was built without its constructor.
         */
        @Implementation
        protected void close() {
        }
    }

    @Before
    public void setUp() {
        // buckets and queries are static and shared with the shadows. They are reset before each
        // test so that rows and counts do not carry over from an earlier test.
        buckets.clear();
        queries = 0;
        // With the trampoline scheduler, work the app puts on io runs on the calling thread, so it
        // has finished before the test's next line.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Registers a stub binder under the network stats service name, so a NetworkStatsManager
        // can be obtained, whose queries the shadow then answers.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default());
        // Two apps with distinct uids for the table rows to refer to. Their labels are the names
        // the screens show.
        installApp("com.example.browser", "Browser", 10077);
        installApp("com.example.player", "Player", 10078);
    }

    @After
    public void tearDown() {
        // Restores the default schedulers and sets the static useBits back to 0 after a test that
        // changed it.
        RxJavaPlugins.reset();
        AppUtils.useBits = 0;
    }

    // The detail screen of one uid is titled with its app's label over a month page.
    @Test
    public void appDetailShowsAppLabelOverMonthPage() {
        grantAll();
        AppCompatActivity activity = detailPage();
        // The title is the label installed for uid 10077 in setUp.
        assertEquals("Browser", activity.getTitle().toString());
        // The expected month text comes from the app's own formatter, so it matches whatever
        // locale and time the test runs in.
        assertEquals(List.of(AppUtils.formatMonthYear(activity, System.currentTimeMillis())),
                texts(activity.findViewById(R.id.recycler_view), R.id.selector));
    }

    // Without the overlay permission the screen explains, opens the overlay settings and ends.
    @Test
    public void overlayScreenOpensOverlaySettingsAndFinishes() {
        ShadowSettings.setCanDrawOverlays(false);
        AppCompatActivity activity = Robolectric.buildActivity(CurrentUsageActivity.class).setup().get();
        // With overlays denied, the activity shows an explaining dialog as soon as it is set up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.draw_overlay_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity is read.
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        assertTrue(activity.isFinishing());
    }

    // With the phone-state permission and usage access, the day page lists the apps of the
    // period, most traffic first, and the first fast query switches to the system source.
    @Test
    public void mainScreenListsAppTrafficOfThePeriod() {
        grantAll();
        // Player has 3000 + 72 = 3072 bytes and Browser 1000 + 24 = 1024 bytes, both on Wi-Fi
        // only.
        wifi(10077, 1000, 24);
        wifi(10078, 3000, 72);
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        View page = activity.findViewById(R.id.recycler_view);
        assertEquals(List.of("Player", "Browser"), texts(page, R.id.appName));
        // 3072 bytes shows as 3K and 1024 as 1K, so the larger app is listed first.
        assertEquals(List.of("3K", "1K"), texts(page, R.id.appTraffic));
        assertEquals(app.getString(R.string.text_auto_system_api), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.isSystemApiEnabled(app));
    }

    // The phone-state permission is explained first, then asked for; a denial with no
    // rationale left shows the phone warning; with a rationale the app explains again, asks, and
    // a grant loads the apps.
    @Test
    public void phoneStatePermissionIsExplainedRequestedAndResulted() {
        // Only usage access is set up here; the phone-state permission is not granted yet.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        wifi(10077, 1000, 24);
        AppCompatActivity activity = detailPage();
        // The first dialog only explains. Its positive button makes the permission request that
        // denyOrGrant answers.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // With no rationale set, the denial counts as final, so the page shows the phone warning
        // instead of asking again.
        denyOrGrant(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone_permission_warning).getVisibility());

        // Once a rationale is to be shown, a new page explains again with a different message
        // before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, true);
        activity = detailPage();
        assertEquals(app.getString(R.string.dialog_grant_traffic_stats_permission), latestMessage());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The permission is granted before the result is delivered, so the app's own permission
        // check also sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        denyOrGrant(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("Browser"), texts(activity.findViewById(R.id.recycler_view), R.id.appName));
    }

    // Without usage access a dialog offers the settings; after "don't ask again" the page
    // shows the usage-access warning instead.
    @Test
    public void usageAccessDialogOrWarning() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // MODE_DEFAULT does not count as allowed, so usage access is missing.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        detailPage();
        assertEquals(app.getString(R.string.dialog_usage_statistics_message), latestMessage());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        detailPage();
        // The neutral button is the "don't ask again" choice.
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        Dialog last = ShadowDialog.getLatestDialog();
        AppCompatActivity activity = detailPage();
        // The latest dialog is still the one from the second page, which shows the third page
        // opened no new dialog.
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_warning).getVisibility());
    }

    // An app row counts the traffic types the sum row has on, and the rows follow that order.
    @Test
    public void sumRowPicksTrafficTypeOfAppRows() {
        grantAll();
        // A SIM subscription and a subscriber id are set up so that the mobile query has a
        // subscriber to run for.
        ShadowSubscriptionManager.SubscriptionInfoBuilder sim =
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("SIM");
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(sim.buildSubscriptionInfo());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("46001");
        // Browser has 4096 + 1024 = 5120 mobile bytes and 2048 Wi-Fi bytes, 7168 in all, shown as
        // 7K. Player has only 3072 Wi-Fi bytes, shown as 3K.
        bucket(ConnectivityManager.TYPE_MOBILE, 10077, 4096, 1024, 0);
        wifi(10077, 2048, 0);
        wifi(10078, 3072, 0);
        AppCompatActivity activity = detailPage();
        View page = activity.findViewById(R.id.recycler_view);
        assertEquals(List.of("Browser:7K", "Player:3K"), rows(page));
        // Switching Wi-Fi off leaves mobile only: Browser shows 5120 bytes, 5K, and Player drops
        // out because it has no mobile traffic.
        find(page, R.id.wifi).performClick();
        assertEquals(List.of("Browser:5K"), rows(page));
        // Switching Wi-Fi back on and mobile off counts Wi-Fi only. Player now leads with 3072
        // bytes, 3K, ahead of Browser with 2048 bytes, 2K.
        find(page, R.id.wifi).performClick();
        find(page, R.id.mobile).performClick();
        assertEquals(List.of("Player:3K", "Browser:2K"), rows(page));
    }

    // The window lists apps by their current speed, fastest first, in the unit of the bits
    // setting; "go to main" opens the main screen and closes the window.
    @Test
    public void speedWindowListsAppsBySpeedAndGoesToMain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Browser's rx grows by 100 bytes per query and Player's by 2500.
        bucket(ConnectivityManager.TYPE_WIFI, 10077, 5000, 0, 100);
        bucket(ConnectivityManager.TYPE_WIFI, 10078, 7000, 0, 2500);
        AppUtils.useBits = 1;
        AppUsageView view = showWindow();
        tick();
        // The first tick only sets baselines, so speeds appear after the second.
        tick();
        assertEquals(List.of("Player", "Browser"), texts(view, R.id.app_name));
        // In bits, 2500 bytes × 8 = 20000 bits, and 20000 / 1024 ≈ 19.5, shown as "19.5Kbps". 100
        // bytes × 8 = 800 bits, shown as "800bps".
        assertEquals(List.of("19.5Kbps", "800bps"), texts(view, R.id.app_speed));
        view.findViewById(R.id.go_to_main).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Going to main also removes the window from the window manager.
        assertFalse(windowViews().contains(view));
    }

    // The chart button shows and hides the chart, a drag moves the window, close removes it.
    @Test
    public void speedWindowChartToggleDragAndClose() {
        AppUsageView view = showWindow();
        View chart = view.findViewById(R.id.lineChart);
        View toggle = view.findViewById(R.id.show_chart);
        toggle.performClick();
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Alpha 1 marks the chart as shown and 0.5 as hidden.
        assertEquals(1f, toggle.getAlpha(), 0f);
        toggle.performClick();
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(0.5f, toggle.getAlpha(), 0f);

        // The drag goes from (40, 300) to (140, 500), a move of 100 across and 200 down. The
        // window ends at x 100, y 200.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 500, 0));
        assertEquals(100, view.getWMParams().x);
        assertEquals(200, view.getWMParams().y);

        view.findViewById(R.id.close).performClick();
        assertFalse(windowViews().contains(view));
    }

    // A view that is not floating has no overlay window: a drag moves nothing and "go to main"
    // only opens the main screen.
    @Test
    public void speedViewNotFloatingDragsAndGoesToMain() {
        // Created directly, this view is not added to any window.
        AppUsageView view = new AppUsageView(app);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 140, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 500, 0));
        view.findViewById(R.id.go_to_main).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The window manager holds no views, so the drag and the click added none.
        assertTrue(windowViews().isEmpty());
    }

    // A tap on the notification opens the window when overlays are allowed, the overlay
    // screen when not, and the main screen when "show in settings" is on.
    @Test
    public void notificationTapOpensWindowOrOverlayScreen() {
        // Work the service puts on io waits on ticks, which this test never advances.
        RxJavaPlugins.setIoSchedulerHandler(s -> ticks);
        ServiceController<NotificationListener> service =
                Robolectric.buildService(NotificationListener.class).create();
        idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The tap is simulated by reading the intent saved in the foreground notification's
        // content PendingIntent and sending it back to the service as a start command.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ShadowSettings.setCanDrawOverlays(true);
        // Each tap gets its own startId: 1, 2, then 3.
        service.withIntent(tap).startCommand(0, 1);
        idle();
        assertTrue(windowViews().stream().anyMatch(v -> v instanceof AppUsageView));

        ShadowSettings.setCanDrawOverlays(false);
        service.withIntent(tap).startCommand(0, 2);
        assertEquals(CurrentUsageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The preference is written through MultiprocessPreferences, the same store the service
        // reads.
        MultiprocessPreferences.reader(app).edit()
                .putBoolean(app.getString(R.string.pref_key_show_in_settings), true).apply();
        service.withIntent(tap).startCommand(0, 3);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The speed of a uid is its counter's growth since the previous sample: the first sample only
    // sets baselines, a falling counter (a new query window) shows nothing, and after the screen
    // was off counting starts over.
    @Test
    public void speedIsTheGrowthOfEachUidSinceThePreviousSample() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Player's growth is 0, so its speed is zero and it is never listed.
        bucket(ConnectivityManager.TYPE_WIFI, 10077, 5000, 0, 300);
        bucket(ConnectivityManager.TYPE_WIFI, 10078, 9000, 0, 0);
        AppUsageView view = showWindow();
        // The first sample only sets baselines, so no app is listed yet.
        tick();
        assertEquals(List.of(), texts(view, R.id.app_name));
        tick();
        assertEquals(List.of("Browser"), texts(view, R.id.app_name));
        // With growth -300, the next query reports less rx than the one before, so the falling
        // counter shows nothing.
        buckets.get(ConnectivityManager.TYPE_WIFI).get(0)[3] = -300;
        tick();
        assertEquals(List.of(), texts(view, R.id.app_name));

        buckets.get(ConnectivityManager.TYPE_WIFI).get(0)[3] = 300;
        // Screen off stops the sampling. Screen on restarts it on ticks, and the handler is
        // switched back right after the restart.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        RxJavaPlugins.setIoSchedulerHandler(s -> ticks);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The first sample after the restart is a new baseline, so the list stays empty until the
        // next tick.
        tick();
        assertEquals(List.of(), texts(view, R.id.app_name));
        tick();
        assertEquals(List.of("Browser"), texts(view, R.id.app_name));
    }

    // The chart keeps about one minute of samples per series and drops samples closer than 500 ms.
    @Test
    public void speedChartKeepsOneMinuteOfSamples() {
        AppUsageView view = new AppUsageView(app);
        // This adds 141 samples per series, 500 ms apart, from 0 to 70000 ms. Download values are
        // twice the upload values.
        for (int s = 0; s <= 140; s++) {
            view.addSample(new ScaledBarEntry(s * 500, s), true);
            view.addSample(new ScaledBarEntry(s * 500, 2 * s), false);
        }
        // 70200 is within 500 ms of the last sample at 70000, so it is dropped.
        view.addSample(new ScaledBarEntry(70_200, 1), true);
        LineData data = ((MyLineChart) view.findViewById(R.id.lineChart)).getLineData();
        ILineDataSet up = data.getDataSetByIndex(0);
        ILineDataSet down = data.getDataSetByIndex(1);
        assertEquals("↑", up.getLabel());
        assertEquals("↓", down.getLabel());
        // One minute back from 70000 is 10000. Samples from 10000 to 70000 in 500 ms steps give
        // 60000 / 500 + 1 = 121 entries.
        assertEquals(121, up.getEntryCount());
        assertEquals(10_000f, up.getEntryForIndex(0).getX(), 0f);
        assertEquals(70_000f, up.getEntryForIndex(120).getX(), 0f);
        // The last download value is 2 × 140 = 280.
        assertEquals(280f, down.getEntryForIndex(120).getY(), 0f);

        // A download sample may come first: each series still keeps its index.
        view = new AppUsageView(app);
        view.addSample(new ScaledBarEntry(0, 7), false);
        view.addSample(new ScaledBarEntry(0, 3), true);
        data = ((MyLineChart) view.findViewById(R.id.lineChart)).getLineData();
        assertEquals("↓", data.getDataSetByIndex(1).getLabel());
        assertEquals(7f, data.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
        assertEquals(3f, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
    }

    // Virtual clock for the window's polling. showWindow and some tests install it as the io
    // scheduler.
    private final TestScheduler ticks = new TestScheduler();

    /** Shows a window the way ServiceCore does; its polling ticks on the test's scheduler. */
    private AppUsageView showWindow() {
        // Only work scheduled while the window is shown goes on ticks. The handler is restored
        // right after, so any other io work runs inline.
        RxJavaPlugins.setIoSchedulerHandler(s -> ticks);
        AppUsageView view = new AppUsageView(app);
        new FloatingWindowController(app, view).showFloatingView();
        idle();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        return view;
    }

    private void tick() {
        // Advances virtual time by one second, then runs what the poll posted to the main looper.
        ticks.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
    }

    private List<View> windowViews() {
        // The shadow lists the views currently added to the window manager. An overlay window
        // appears here until it is removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private AppCompatActivity detailPage() {
        // uid 10077 is the Browser app installed in setUp.
        Intent intent = new Intent(app, AppDetailActivity.class).putExtra("KEY_APP_UID", 10077);
        AppCompatActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String latestMessage() {
        // These screens use the support-library AlertDialog, unlike the overlay screen, which uses
        // the platform one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Answers the app's last permission request the way the system does. */
    private static void denyOrGrant(AppCompatActivity activity, int result) {
        // Reads the last request Robolectric recorded, checks that it asked for phone state alone,
        // and passes the result back with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    private static View find(View page, int id) {
        // texts lays the page out first, so the RecyclerView has bound its rows and a view with
        // this id exists to be found.
        texts(page, id);
        return page.findViewById(id);
    }

    /** App rows as "name:traffic". */
    private static List<String> rows(View page) {
        List<String> names = texts(page, R.id.appName);
        List<String> traffic = texts(page, R.id.appTraffic);
        List<String> out = new ArrayList<>();
        // Names and traffic values are paired by position, one pair per app row.
        for (int i = 0; i < names.size(); i++) {
            out.add(names.get(i) + ":" + traffic.get(i));
        }
        return out;
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    private void usageAccess(int mode) {
        // Usage access is the GET_USAGE_STATS app op, set for this app's own uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private static void wifi(int uid, long rx, long tx) {
        bucket(ConnectivityManager.TYPE_WIFI, uid, rx, tx, 0);
    }

    private static void bucket(int type, int uid, long rx, long tx, long growth) {
        // Rows of the same type share one list in the order they were added, and the shadow hands
        // out buckets in that order.
        buckets.computeIfAbsent(type, t -> new ArrayList<>()).add(new long[]{uid, rx, tx, growth});
    }

    private void installApp(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Installing the package alone does not map the uid. setPackagesForUid makes
        // uid-to-package lookups resolve.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the TextViews with this id under root, laid out tall enough to hold every row. */
    private static List<String> texts(View root, int id) {
        // The view is measured again before each read, so changes since the last layout, such as
        // after a toggle click, are picked up.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Depth-first in child order, so the texts come out in the order the views appear in the
        // tree.
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
