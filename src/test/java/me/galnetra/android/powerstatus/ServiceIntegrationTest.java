/*
 * The monitoring service's outer features, run through the host that Android starts from 8 on
 * (NotificationListener hosting ServiceCore): the floating speed meter, the quick-settings
 * tile, the state and package broadcasts, settings sent through MessengerClient and
 * the figures sent back, the cross-process settings provider; and the speed icon rule
 * of SizeIconMapper. The io scheduler is a TestScheduler, so one second of sampling is one step.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.powerstatus.data.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Each test resets the engine, starts the host from the intent ServiceCore.start queues and drives
 * sampling through sample(rx, tx). The settings, tile and broadcast paths run on the trampolined
 * main thread between samples.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntegrationTest {
  /**
   * Every io task, one-off or periodic, waits on this scheduler until sample() advances it.
   */
  private final TestScheduler io = new TestScheduler();
  private Application app;
  /**
   * The host from the most recent startMonitoring call; notification(), title() and text() read
   * from it.
   */
  private NotificationListener service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    RxJavaPlugins.setIoSchedulerHandler(s -> io);
    RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    // The engine is a process singleton; each test starts a fresh one, as a new process would.
    Field engine = ServiceCore.class.getDeclaredField("sInstance");
    engine.setAccessible(true);
    engine.set(null, null);
  }

  @After
  public void tearDown() {
    RxJavaPlugins.reset();
    RxAndroidPlugins.reset();
    // The speed-icon test sets this static flag to 1; putting it back keeps the bit scale out of
    // later tests.
    AppUtils.useBits = 0;
  }

  @Test
  public void floatingMeterShowsWithOverlayAllowedInStoredStyle() {
    // Style and switches are stored before the start, so the meter is built with them; the up text
    // is child 0 and the down text child 1.
    prefs().putBoolean(app.getString(R.string.pref_key_show_floating), true)
        .putBoolean(app.getString(R.string.pref_key_speed_chart), true)
        .putInt("KEY_FLOATING_TEXT_COLOR", Color.YELLOW).apply();
    ShadowSettings.setCanDrawOverlays(true);
    startMonitoring();

    FloatingSpeedLayout meter = meter();
    TextView up = (TextView) meter.getChildAt(0);
    TextView down = (TextView) meter.getChildAt(1);
    assertEquals(View.VISIBLE, up.getVisibility());
    assertEquals(Color.YELLOW, down.getCurrentTextColor());
    // The first sample sets the baseline. The second adds 2048 received and 1024 sent, which shows
    // as ↓2KB/s and ↑1KB/s.
    sample(500000, 200000);
    sample(500000 + 2048, 200000 + 1024);
    assertEquals("↑1KB/s", up.getText().toString());
    assertEquals("↓2KB/s", down.getText().toString());
  }

  @Test
  public void floatingMeterNeedsOverlayFollowsSwitchAndNetwork() {
    prefs().putBoolean(app.getString(R.string.pref_key_show_floating), true).apply();
    ShadowSettings.setCanDrawOverlays(false);
    startMonitoring();
    // Without the overlay permission the service asks for it instead of showing the meter.
    assertNull(meter());
    assertEquals(CurrentUsageActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // Once the permission exists, the setting call tells the running engine, and the meter appears
    // at full alpha.
    ShadowSettings.setCanDrawOverlays(true);
    setting(app.getString(R.string.pref_key_show_floating), true);
    FloatingSpeedLayout meter = meter();
    assertEquals(1f, meter.getAlpha(), 0);
    // Losing the network dims the meter.
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
    assertEquals(0.5f, meter.getAlpha(), 0);

    setting(app.getString(R.string.pref_key_show_floating), false);
    assertNull(meter());
  }

  @Test
  public void tileShowsSpeedIconWhileListeningAndTapOpensApp() {
    MyQSTileService tile = Robolectric.buildService(MyQSTileService.class).create().get();
    tile.onStartListening();
    startMonitoring();
    sample(1000000, 0);
    // 5 * 1024 bytes received in one second gives 5KB/s and icon k5. The speeds reach the tile
    // only as start intents, which deliverTo forwards.
    sample(1000000 + 5 * 1024, 0);
    deliverTo(tile);
    Tile qs = tile.getQsTile();
    assertEquals(Tile.STATE_ACTIVE, qs.getState());
    assertEquals(app.getString(R.string.current_speed), qs.getLabel().toString());
    assertEquals(R.drawable.k5, qs.getIcon().getResId());

    tile.onClick();
    assertEquals(LaunchAppActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // Once the tile is out of sight it falls back to the zero icon and gets no more speeds.
    tile.onStopListening();
    assertEquals(R.drawable.k0, qs.getIcon().getResId());
    // A further sample must queue no start intent for the tile class; the loop drains the queue
    // and checks each one.
    sample(1000000 + 50 * 1024, 0);
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      assertFalse(next.getComponent().getClassName().equals(MyQSTileService.class.getName()));
    }
  }

  @Test
  public void screenOffStopsSamplingAndScreenOnRestartsIt() {
    startMonitoring();
    sample(300000, 0);
    sample(300000 + 1024, 0);
    assertEquals("Speed 1KB/s", title());

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle();
    // These two samples raise the counters by 18KB while the screen is off, and the title keeps
    // 1KB/s.
    sample(300000 + 9 * 1024, 0);
    sample(300000 + 19 * 1024, 0);
    assertEquals("Speed 1KB/s", title());

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    idle();
    // The first sample after the screen comes on shows no speed for the gap.
    sample(300000 + 20 * 1024, 0);
    assertEquals("Speed 0B/s", title());
    // The sample at +20KB became the new baseline, so +23KB shows 3072 bytes as 3KB/s.
    sample(300000 + 23 * 1024, 0);
    assertEquals("Speed 3KB/s", title());
  }

  @Test
  public void packageReceiverKeepsIgnoredAppsInStep() {
    prefs().putBoolean(app.getString(R.string.pref_use_system_api_key), true)
        .putString("KEY_NOTI_INFO_PATTERN", "free").apply();
    startMonitoring();
    // Figures are painted only by a sample, so sample(0, 0) refreshes the text after each change
    // without adding traffic.
    sample(0, 0);
    assertEquals("(0 apps)", text());

    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.ignored";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.uid = 10123;
    shadowOf(app.getPackageManager()).installPackage(info);
    AppConfig config = new AppConfig();
    config.packageName = "com.example.ignored";
    config.enabled = true;
    // The package is installed with uid 10123 and enabled here, but the count rises only after the
    // added broadcast and the next sample.
    config.onEnabled();
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
        Uri.parse("package:com.example.ignored")).putExtra(Intent.EXTRA_UID, 10123));
    idle();
    sample(0, 0);
    assertEquals("(1 apps)", text());

    // The removed broadcast for the same uid brings the count back to zero.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
        Uri.parse("package:com.example.ignored")).putExtra(Intent.EXTRA_UID, 10123));
    idle();
    sample(0, 0);
    assertEquals("(0 apps)", text());
  }

  @Test
  public void wifiBroadcastsShowAndClearTheNetworkName() {
    prefs().putString("KEY_NOTI_INFO_PATTERN", "netname").apply();
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setSSID("home");
    shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    startMonitoring();
    // The connection info is set before the start, yet the name stays hidden until a CONNECTED
    // broadcast arrives.
    sample(0, 0);
    assertFalse(text().contains("home"));

    wifiState(NetworkInfo.State.CONNECTED);
    sample(0, 0);
    assertTrue(text().startsWith("\"home\" "));
    wifiState(NetworkInfo.State.DISCONNECTED);
    sample(0, 0);
    assertFalse(text().contains("home"));
  }

  private void wifiState(NetworkInfo.State state) {
    // The info has no detailed state and only the wifi type and the given state, which is what the
    // receiver is tested against.
    NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    idle();
  }

  @Test
  public void settingSentThroughMessengerTakesEffectAndFiguresComeBack() {
    startMonitoring();
    // This makes the application's bindService hand the client the host's own messenger binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, NotificationListener.class),
        service.onBind(new Intent(app, NotificationListener.class)));
    MessengerClient client = new MessengerClient(app);
    List<long[]> figures = new ArrayList<>();
    client.setTrafficListener((up, down) -> figures.add(new long[] {up, down}));
    client.bindService();
    idle();

    AppPreferences.setNotiTitlePattern(app, "updown");
    client.sendKey("KEY_NOTI_TITLE_PATTERN");
    idle();
    sample(800000, 400000);
    sample(800000 + 2048, 400000 + 1024);
    assertEquals("↑1KB/s ↓2KB/s", title());
    // The listener gets sent bytes first, so its pair is {1024, 2048}: 1024 sent and 2048
    // received.
    assertArrayEquals(new long[] {1024, 2048}, figures.get(figures.size() - 1));

    // An unbound client is dropped by the service and hears nothing more.
    client.unbindService();
    idle();
    int heard = figures.size();
    // Traffic keeps flowing after the unbind, so an unchanged count shows the client was dropped.
    sample(800000 + 4096, 400000 + 4096);
    assertEquals(heard, figures.size());
  }

  @Test
  public void preferencesProviderServesReadsAndWrites() {
    // Each type is stored through the provider and read back. 1L << 40 lies beyond int range, so
    // the long path is covered on its own.
    prefs().putString("s", "text").putInt("i", 7).putLong("l", 1L << 40)
        .putBoolean("b", true).putFloat("f", 1.5f).apply();
    MultiprocessPreferences.PreferenceReader reader = MultiprocessPreferences.reader(app);
    assertEquals("text", reader.getString("s", null));
    assertEquals(7, reader.getInt("i", 0));
    assertEquals(1L << 40, reader.getLong("l", 0));
    assertTrue(reader.getBoolean("b", false));
    assertEquals(1.5f, reader.getFloat("f", 0), 0);

    // The provider's store is the default preferences that the settings screen writes.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals(7, sp.getInt("i", 0));
    sp.edit().putBoolean("b", false).commit();
    assertFalse(reader.getBoolean("b", true));
  }

  @Test
  public void preferencesProviderDefaultsRemovalAndBadUri() {
    MultiprocessPreferences.PreferenceReader reader = MultiprocessPreferences.reader(app);
    assertEquals("d", reader.getString("absent", "d"));
    assertEquals(3, reader.getInt("absent", 3));
    assertEquals(4L, reader.getLong("absent", 4L));
    assertTrue(reader.getBoolean("absent", true));
    assertEquals(0.5f, reader.getFloat("absent", 0.5f), 0);

    prefs().putString("s", "text").apply();
    // Putting null for a string removes the key, so the reader falls back to its default.
    prefs().putString("s", null).apply();
    assertEquals("d", reader.getString("s", "d"));

    try {
      // The path has only the key and no type segment, so the provider throws
      // IllegalArgumentException.
      app.getContentResolver().query(
          Uri.parse("content://" + MultiprocessPreferences.authority + "/s"), null, null, null, null);
      fail("a uri without a type is refused");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void speedIconFollowsBandsInBytesAndBits() {
    // Each band is checked at both neighbouring values of its edge: 1023/1024, 10380902/10380903,
    // 10485759/10485760 and 104857599/104857600. The last, 100 * 1048576, falls back to the same
    // icon as zero.
    int[][] bytes = {
        {0, R.drawable.k0}, {1023, R.drawable.k0}, {1024, R.drawable.k1},
        {999 * 1024, R.drawable.k999}, {1000 * 1024, R.drawable.m10}, {1048575, R.drawable.m10},
        {1048576, R.drawable.m10}, {10380902, R.drawable.m98}, {10380903, R.drawable.m99},
        {10485759, R.drawable.m99}, {10485760, R.drawable.m100}, {104857599, R.drawable.m990},
        {104857600, R.drawable.k0}};
    for (int[] c : bytes) {
      assertEquals("bytes " + c[0], c[1], SizeIconMapper.getIcon(c[0]));
    }
    // In bit mode each byte edge is divided by eight: 1024 / 8 = 128 and 10485760 / 8 = 1310720.
    AppUtils.useBits = 1;
    int[][] bits = {
        {127, R.drawable.kb0}, {128, R.drawable.kb1}, {128000, R.drawable.mb10},
        {131072, R.drawable.mb10}, {1310719, R.drawable.mb99}, {1310720, R.drawable.mb100}};
    for (int[] c : bits) {
      assertEquals("bits " + c[0], c[1], SizeIconMapper.getIcon(c[0]));
    }
  }

  private MultiprocessPreferences.PreferenceEditor prefs() {
    return MultiprocessPreferences.reader(app).edit();
  }

  /**
   * Stores a switch and tells the running engine, as the settings screen does.
   */
  private void setting(String key, boolean value) {
    prefs().putBoolean(key, value).apply();
    // getInstance assumes the engine exists, so this helper works only after startMonitoring.
    ServiceCore.getInstance().onSettingChanged(key);
    idle();
  }

  private void startMonitoring() {
    ServiceCore.start(app);
    Intent start = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(NotificationListener.class, start).create()
        .startCommand(0, 1).get();
    // Idling runs whatever the start posted to the main thread, such as the meter or the overlay
    // request.
    idle();
  }

  /**
   * Sets the total byte counters and lets one second of sampling pass.
   */
  private void sample(int rx, int tx) {
    ShadowTrafficStats.setTotalRxBytes(rx);
    ShadowTrafficStats.setTotalTxBytes(tx);
    // Advancing one second runs any queued io task as well as one sampling tick.
    io.advanceTimeBy(1, TimeUnit.SECONDS);
    idle();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Drains the whole started-service queue, passing only tile intents to the tile, so later queue
   * checks see only what came after.
   */
  private void deliverTo(MyQSTileService tile) {
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      if (next.getComponent().getClassName().equals(MyQSTileService.class.getName())) {
        tile.onStartCommand(next, 0, 1);
      }
    }
  }

  /**
   * Returns null when no FloatingSpeedLayout is among the window manager's views.
   */
  private FloatingSpeedLayout meter() {
    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
      if (view instanceof FloatingSpeedLayout) {
        return (FloatingSpeedLayout) view;
      }
    }
    return null;
  }

  private Notification notification() {
    return shadowOf(service).getLastForegroundNotification();
  }

  private String title() {
    return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  private String text() {
    // String.valueOf turns a missing text into "null", so the contains checks never throw.
    return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
