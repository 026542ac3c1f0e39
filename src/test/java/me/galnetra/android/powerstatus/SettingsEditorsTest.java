/*
 * Tests of the settings screen, the keep-alive help, the notification editor and
 * the floating style editor: the real activities and fragments, clicked as a user would,
 * checked by what opens, what is stored and which keys the service receives.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.galnetra.android.powerstatus.data.DailyTrafficRecord;
import me.galnetra.android.powerstatus.edit.EditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test drives real screens under Robolectric. It reads what they started from the
 * application's queues of started activities and services, and reads what they sent to the service
 * from the keys list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditorsTest {
  /**
   * Set in setUp; string lookups, stored preferences and started-intent checks all go through it.
   */
  private Application app;
  /** Keys that the bound service received (what=0), in order. */
  private final List<String> keys = new ArrayList<>();

  /**
   * Binds a recording Messenger in place of NotificationListener, so the screens' service messages
   * land in keys instead of in a running service; floatingEditorChangesReachTheMeter replaces it
   * with the real service's binder.
   */
  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The handler runs on the main looper, so a message is recorded only after that looper is
    // idled; this is why click, press and chooseListEntry idle after acting.
    Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override public void handleMessage(Message msg) {
        // Messages with any other what are dropped, so keys holds only the what=0 traffic.
        if (msg.what == 0) {
          keys.add(((Bundle) msg.obj).getString("key"));
        }
      }
    });
    // Each later bindService call to NotificationListener gets this Messenger's binder.
    bindTo(service);
  }

  @Test
  public void settingsOpenFromMainMenuShowTheirEntriesAndOpenWhatEachSays() {
    // Marking the disclaimer as shown keeps MainActivity from opening its disclaimer dialog over
    // the menu.
    AppPreferences.setDisclaimerShown(app, true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Robolectric does not really launch the screen; the intent is queued and read on the next
    // line.
    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    // The settings screen is built from the very intent the menu produced, so the intent's extras
    // reach it.
    PowerPreferenceFragment settings = openSettings(intent);
    // MainActivity starts the service on launch; clearing the queue lets the reset checks below
    // see only what the reset flow starts.
    shadowOf(app).clearStartedServices();

    // SDK 35: only the pre-Oreo status entries and the google-only usage entry are hidden.
    assertEquals(keys(R.string.pref_show_usage_key, R.string.pref_hide_on_status_key,
        R.string.pref_hide_in_cutout_key, R.string.pref_hide_on_lock_screen_key), hidden(settings));

    assertStarts(AboutActivity.class, settings, R.string.pref_about_key);
    assertStarts(NotificationEditActivity.class, settings, R.string.pref_more_style_key);
    assertStarts(FloatingEditActivity.class, settings, R.string.pref_more_edit_key);
    // The app-details entry must open the system page for this package, with a data URI of the
    // form package:<name>.
    click(settings, R.string.pref_app_setting_key);
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:" + app.getPackageName(), details.getDataString());
    // Both notification entries open the system channel page, each for the channel id "speed".
    for (int channelEntry : new int[] {R.string.pref_noti_service_key, R.string.pref_noti_system_api_key}) {
      click(settings, channelEntry);
      Intent channel = shadowOf(app).getNextStartedActivity();
      assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
      assertEquals("speed", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
    // This entry starts nothing itself; the proof that it worked is that its key reaches the
    // service.
    click(settings, R.string.pref_channel_setting_key);
    assertTrue(keys.contains(s(R.string.pref_channel_setting_key)));

    // The keep-alive help is a dialog fragment found by its tag, not a started activity.
    click(settings, R.string.pref_keep_alive_key);
    assertTrue(((ProtectDialogFragment) settings.getFragmentManager()
        .findFragmentByTag("fragment_show_keep")).getDialog().isShowing());
    click(settings, R.string.pref_donate_key);
    assertEquals(s(R.string.donate_msg), message(ShadowDialog.getLatestDialog()));
    // The share dialog is checked by its title, since the support AlertDialog shows that title in
    // R.id.alertTitle.
    click(settings, R.string.pref_share_key);
    assertEquals(s(R.string.pref_share_title),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());

    // Reset needs two confirmations; after the first one no service may have started, and only the
    // second shows the hint toast and starts the reset action.
    click(settings, R.string.pref_reset_app_key);
    assertEquals(s(R.string.pref_reset_dialog_content), message(ShadowDialog.getLatestDialog()));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(s(R.string.pref_reset_dialog_content_post), message(ShadowDialog.getLatestDialog()));
    assertNull(shadowOf(app).peekNextStartedService());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(s(R.string.pref_reset_app_hint), ShadowToast.getTextOfLatestToast());
    assertEquals("me.galnetra.android.powerstatus.action.ACTION_RESET_DATA",
        shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void belowOreoAndBelowMarshmallowOtherEntriesAreHidden() {
    // SDK_INT is saved so that the finally block can restore it for the tests that follow.
    int sdk = Build.VERSION.SDK_INT;
    try {
      // 25 is the last level below Oreo; at that level the channel and guard entries are hidden,
      // unlike at SDK 35.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
      assertEquals(keys(R.string.pref_show_usage_key, R.string.pref_noti_service_key,
          R.string.pref_noti_system_api_key, R.string.pref_noti_service_guard_key),
          hidden(openSettings(new Intent(app, SettingsActivity.class))));
      // 22 is below Marshmallow, so the five entries that need it are hidden as well as the four
      // from the case above.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
      assertEquals(keys(R.string.pref_show_usage_key, R.string.pref_noti_service_key,
          R.string.pref_noti_system_api_key, R.string.pref_noti_service_guard_key,
          R.string.pref_share_key, R.string.pref_unit_key, R.string.pref_use_system_api_key,
          R.string.pref_edit_for_app_key, R.string.pref_edit_for_float_key),
          hidden(openSettings(new Intent(app, SettingsActivity.class))));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void ignoredAppsAndTheNestedScreenOpenOnlyWithTheSystemSource() {
    // The activity is kept, because the nested screen replaces the fragment and the test later
    // returns to the root.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    PowerPreferenceFragment settings = current(activity);
    // With the system source off, neither entry starts anything, and the nested screen is
    // disabled.
    click(settings, R.string.pref_edit_for_app_key);
    click(settings, R.string.pref_edit_for_float_key);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertFalse(pref(settings, R.string.pref_edit_for_float_key).isEnabled());

    // Switching the system source on enables the nested screen at once.
    click(settings, R.string.pref_use_system_api_key);
    assertTrue(keys.contains(s(R.string.pref_use_system_api_key)));
    assertTrue(pref(settings, R.string.pref_edit_for_float_key).isEnabled());
    assertStarts(EditActivity.class, settings, R.string.pref_edit_for_app_key);
    // Opening the nested screen puts a new fragment in content_layout whose preference screen has
    // the clicked key as its root.
    click(settings, R.string.pref_edit_for_float_key);
    PowerPreferenceFragment nested = current(activity);
    assertEquals(s(R.string.pref_edit_for_float_key), nested.getPreferenceScreen().getKey());
    // Idling after back lets the fragment transaction pop, so the original root fragment instance
    // shows again.
    activity.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(settings, current(activity));
  }

  @Test
  public void switchesAndListsStoreTheirValueAndTellTheService() {
    // Static unit state is set to known values, so the assertions see only what the list choices
    // change.
    AppUtils.unitMode = 0;
    AppUtils.useBits = 0;
    PowerPreferenceFragment settings = openSettings(new Intent(app, SettingsActivity.class));
    // Choosing the second entry of the notification unit list stores "mb" under a different
    // preference key (pref_max_unit_key), sets unitMode to 1 and shows "MB" as the summary.
    chooseListEntry(settings, R.string.pref_noti_unit_key, 1);
    assertEquals("mb", AppPreferences.getStringByRes(app, R.string.pref_max_unit_key, null));
    assertEquals(1, AppUtils.unitMode);
    assertEquals("MB", pref(settings, R.string.pref_noti_unit_key).getSummary());
    chooseListEntry(settings, R.string.pref_unit_key, 1);
    assertEquals(1, AppUtils.useBits);
    chooseListEntry(settings, R.string.pref_noti_unit_key, 0);
    assertEquals(0, AppUtils.unitMode);

    // The keys that reach the service are the pref_key_* strings, not the keys of the preferences
    // that were clicked.
    click(settings, R.string.pref_hide_status_icon_key);
    assertTrue(AppPreferences.getBooleanByRes(app, R.string.pref_key_make_icon_hidden, false));
    assertTrue(keys.containsAll(Arrays.asList(s(R.string.pref_key_data_unit),
        s(R.string.pref_key_use_bit_measure), s(R.string.pref_key_make_icon_hidden))));

    // The floating meter asks for the overlay permission first and stays off without it.
    ShadowSettings.setCanDrawOverlays(false);
    click(settings, R.string.pref_show_floating_key);
    assertEquals(CurrentUsageActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertFalse(AppPreferences.getBooleanByRes(app, R.string.pref_key_show_floating, false));
    ShadowSettings.setCanDrawOverlays(true);
    // keys is cleared so that the equality check shows the granted click sends exactly one key.
    keys.clear();
    click(settings, R.string.pref_show_floating_key);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(AppPreferences.getBooleanByRes(app, R.string.pref_key_show_floating, false));
    assertEquals(Arrays.asList(s(R.string.pref_key_show_floating)), keys);
  }

  @Test
  public void guardSwitchFollowsListenerAccessOnResume() {
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    // The guard switch is held across resumes; the same object is expected to change its checked
    // state.
    SwitchPreference guard = (SwitchPreference) pref(current(controller.get()), R.string.pref_noti_service_guard_key);
    // Without access a click opens the access settings; coming back without it, the guard is off.
    guard.performClick();
    assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
        shadowOf(app).getNextStartedActivity().getAction());
    // Pausing and resuming makes the screen compare the switch against the listener access again;
    // without access it ends up off.
    controller.pause().resume();
    assertFalse(guard.isChecked());
    // Access is granted the way Android records it, by listing the listener's flattened component
    // name in this secure setting.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, NotificationListener.class).flattenToString());
    controller.pause().resume();
    // With access granted, the click only turns the switch on and starts no settings page.
    guard.performClick();
    assertTrue(guard.isChecked());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void keepAliveHelpOpensTheProtectPage() {
    PowerPreferenceFragment settings = openSettings(new Intent(app, SettingsActivity.class));
    click(settings, R.string.pref_keep_alive_key);
    ProtectDialogFragment help = (ProtectDialogFragment) settings.getFragmentManager()
        .findFragmentByTag("fragment_show_keep");
    // The button in the help dialog both closes the fragment and starts the page; idling lets the
    // dismissal commit before the tag lookup.
    help.getDialog().findViewById(R.id.button).performClick();
    ShadowLooper.idleMainLooper();
    assertNull(settings.getFragmentManager().findFragmentByTag("fragment_show_keep"));
    Intent intent = shadowOf(app).getNextStartedActivity();
    // The page is built from the started intent, and its WebView is looked for as the first child
    // of R.id.container.
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
    assertEquals("file:///android_asset/protect.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void notificationEditorMovesAnItemAndSavesAfterConfirming() {
    // Patterns are stored as space-separated tokens; each token becomes one tagged item on its
    // row.
    AppPreferences.setNotiTitlePattern(app, "speed netname");
    AppPreferences.setNotiInfoPattern(app, "traffic_data");
    AppPreferences.setMonthStartDay(app, 20);
    NotificationEditActivity editor = Robolectric.buildActivity(NotificationEditActivity.class).setup().get();
    DragTargetLayout line1 = editor.findViewById(R.id.line1);
    DragTargetLayout line2 = editor.findViewById(R.id.line2);
    assertEquals("speed netname", tags(line1));
    assertEquals("traffic_data", tags(line2));
    Spinner day = editor.findViewById(R.id.daySpinner);
    // The spinner position is the day minus one: day 20 shows as position 19, and position 4 below
    // is saved as day 5.
    assertEquals(19, day.getSelectedItemPosition());

    // The netname item is taken off line1 and added at the end of line2.
    drop(line2, editor.findViewById(R.id.noti_info_netname));
    assertEquals("speed", tags(line1));
    assertEquals("traffic_data netname", tags(line2));
    CheckBox style = editor.findViewById(R.id.iconStyle);
    style.performClick();
    assertEquals(s(R.string.up_and_down), style.getText().toString());
    // The preview shows the renderer's two-line icon of the sample speeds.
    Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.icon)).getDrawable()).getBitmap();
    // The preview must be built with these same speeds and the two-line flag, or the pixels
    // differ.
    assertTrue(shown.sameAs(new StatusIconRenderer(editor).renderIcon(88 * 1000, 200 * 1000, true)));
    day.setSelection(4);

    save(editor);
    assertEquals("speed", String.join(" ", AppPreferences.getNotiTitlePattern(app)));
    assertEquals("traffic_data netname", String.join(" ", AppPreferences.getNotiInfoPattern(app)));
    assertTrue(AppPreferences.getBooleanByRes(app, R.string.pref_noti_up_down_key, false));
    assertEquals(5, AppPreferences.getMonthStartDay(app));
    // Saving sends both pattern keys, the up-down key and the month start day key to the service.
    assertTrue(keys.containsAll(Arrays.asList("KEY_NOTI_TITLE_PATTERN", "KEY_NOTI_INFO_PATTERN",
        s(R.string.pref_noti_up_down_key), "KEY_MONTH_START_DAY")));
    assertTrue(editor.isFinishing());
  }

  @Test
  public void patternsAreWrittenFromTheRowsInTheirOrder() {
    // "bogus" stands for a token the editor does not know; it is skipped, and only "month" becomes
    // an item.
    AppPreferences.setNotiTitlePattern(app, "bogus month");
    NotificationEditActivity editor = Robolectric.buildActivity(NotificationEditActivity.class).setup().get();
    DragTargetLayout line1 = editor.findViewById(R.id.line1);
    // An unknown token is skipped; an item dropped on its own row goes to its end.
    assertEquals("month", tags(line1));
    drop(line1, editor.findViewById(R.id.noti_info_traffic_day_data));
    drop(line1, editor.findViewById(R.id.noti_info_traffic_day_wifi));
    // month_data is already on line1, so dropping it there moves it to the end, giving
    // traffic_data traffic_wifi month.
    drop(line1, editor.findViewById(R.id.noti_info_month_data));
    assertEquals("", tags(editor.findViewById(R.id.line2)));
    save(editor);
    assertEquals("traffic_data traffic_wifi month", String.join(" ", AppPreferences.getNotiTitlePattern(app)));
    // Joining an empty list gives "", so the info pattern is expected to be empty.
    assertEquals("", String.join(" ", AppPreferences.getNotiInfoPattern(app)));
  }

  @Test
  public void thisMonthsFigureStoresTheOffsetFromTheRecordedMobileTraffic() {
    // The start of the current month, for a month that starts on day 1.
    long monthStart = ServiceCore.getMonthRange(1).first;
    record(AppUtils.getDayStartMillis(), 1000000);
    // This row lies one day before the month starts, so it must not count toward the month's
    // recorded traffic.
    record(monthStart - 24 * 3600 * 1000L, 5000000);
    NotificationEditActivity editor = Robolectric.buildActivity(NotificationEditActivity.class).setup().get();
    // Idling lets the editor finish reading the recorded traffic before a figure is entered.
    ShadowLooper.idleMainLooper();
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH);

    // Both a negative figure and an empty figure are rejected with an error toast; nothing is
    // stored and nothing is sent.
    for (String wrong : new String[] {"-1", ""}) {
      enterMonthFigure(editor, wrong);
      assertEquals(s(R.string.input_error), ShadowToast.getTextOfLatestToast());
    }
    assertEquals(0, AppPreferences.getMonthDataOffset(app, year, month));
    assertTrue(keys.isEmpty());

    enterMonthFigure(editor, "1.5");
    // 1.5 is read as 1.5 × 1048576 = 1572864 bytes; the stored offset is that figure minus the
    // 1000000 bytes recorded this month, which is 572864.
    assertEquals(1572864 - 1000000, AppPreferences.getMonthDataOffset(app, year, month));
    // The key is the prefix followed by the year and Calendar's zero-based month, with no
    // separator.
    assertEquals(Arrays.asList("KEY_MONTH_DATA_OFFSET" + year + month), keys);
    assertEquals(s(R.string.saved), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void floatingEditorChangesReachTheMeter() {
    ShadowSettings.setCanDrawOverlays(true);
    // The floating switch is set in the shared preferences before the service is created, so the
    // service shows the meter.
    MultiprocessPreferences.reader(app).edit().putBoolean(s(R.string.pref_key_show_floating), true).apply();
    NotificationListener service = Robolectric.buildService(NotificationListener.class).create().get();
    // Rebinding gives the editor the real service's binder, so the editor's changes reach the
    // meter and not the keys list.
    bindTo(new Messenger(service.onBind(new Intent(app, NotificationListener.class))));
    FloatingEditActivity editor = Robolectric.buildActivity(FloatingEditActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    FloatingSpeedLayout meter = null;
    // Among all windows added to the window manager, the last FloatingSpeedLayout found is kept.
    for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
        app.getSystemService(WindowManager.class))).getViews()) {
      meter = window instanceof FloatingSpeedLayout ? (FloatingSpeedLayout) window : meter;
    }
    // The first child of the meter is the upload text; it stays GONE until the editor's show-up
    // switch is turned on.
    TextView up = (TextView) meter.getChildAt(0);
    assertEquals(View.GONE, up.getVisibility());

    ((EditText) editor.findViewById(R.id.floating_text_color)).setText("#FF00FF00");
    ((Switch) editor.findViewById(R.id.floating_show_up)).setChecked(true);
    // Idling delivers the editor's messages to the service, which then restyles the meter.
    ShadowLooper.idleMainLooper();
    assertEquals(0xFF00FF00, AppPreferences.getFloatingTextColor(app));
    assertEquals(0xFF00FF00, up.getCurrentTextColor());
    assertEquals(View.VISIBLE, up.getVisibility());
  }

  /**
   * Replaces any binder bound earlier for NotificationListener.
   */
  private void bindTo(Messenger service) {
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, NotificationListener.class), service.getBinder());
  }

  private String s(int id) {
    return app.getString(id);
  }

  private PowerPreferenceFragment openSettings(Intent intent) {
    return current(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
  }

  /**
   * Idling first commits any pending fragment transaction, so the result is whichever screen, root
   * or nested, is now in content_layout.
   */
  private static PowerPreferenceFragment current(SettingsActivity activity) {
    ShadowLooper.idleMainLooper();
    return (PowerPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
  }

  private Preference pref(PowerPreferenceFragment settings, int key) {
    return settings.findPreference(s(key));
  }

  /**
   * Idling after the click delivers the messages and posted work that the click caused.
   */
  private void click(PowerPreferenceFragment settings, int key) {
    pref(settings, key).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * getNextStartedActivity removes the intent from the queue, so each call checks exactly one
   * start.
   */
  private void assertStarts(Class<?> screen, PowerPreferenceFragment settings, int key) {
    click(settings, key);
    assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  private Set<String> keys(int... ids) {
    Set<String> keys = new HashSet<>();
    for (int id : ids) {
      keys.add(s(id));
    }
    return keys;
  }

  private static Set<String> hidden(PowerPreferenceFragment settings) {
    return hidden(settings.getPreferenceScreen());
  }

  /**
   * Descends only into visible groups; a hidden group adds its own key and not its children's
   * keys.
   */
  private static Set<String> hidden(PreferenceGroup group) {
    Set<String> hidden = new HashSet<>();
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference p = group.getPreference(i);
      if (!p.isVisible()) {
        hidden.add(p.getKey());
      } else if (p instanceof PreferenceGroup) {
        hidden.addAll(hidden((PreferenceGroup) p));
      }
    }
    return hidden;
  }

  /**
   * Opens the list preference's dialog and then clicks the entry at index as if it had been
   * tapped.
   */
  private void chooseListEntry(PowerPreferenceFragment settings, int key, int index) {
    click(settings, key);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    ShadowLooper.idleMainLooper();
  }

  private static String message(Dialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static void press(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Reads the children's tags in row order; a row with no children gives "".
   */
  private static String tags(DragTargetLayout line) {
    List<String> tags = new ArrayList<>();
    for (int i = 0; i < line.getChildCount(); i++) {
      tags.add((String) line.getChildAt(i).getTag());
    }
    return String.join(" ", tags);
  }

  /** What the framework hands the row when an item is dragged onto it and let go. */
  private static void drop(DragTargetLayout line, View item) {
    for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
      line.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, item, null, null, null, null, false));
    }
  }

  private static void record(long date, long mobileBytes) {
    // A row for hour 3, whose mobile and total bytes are the same, so the row holds no wifi
    // traffic.
    DailyTrafficRecord record = new DailyTrafficRecord(date, 3);
    record.setMobileBytes(mobileBytes);
    record.setTotalBytes(mobileBytes);
    record.insert();
  }

  /**
   * Menu.FIRST is the save item; a dialog with the pro-version message comes first, and only
   * pressing its positive button saves.
   */
  private static void save(NotificationEditActivity editor) {
    shadowOf(editor).clickMenuItem(Menu.FIRST);
    assertEquals(editor.getString(R.string.china_pro_version_body), message(ShadowDialog.getLatestDialog()));
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * Opens the month figure dialog, types the figure and confirms; the editor answers with a toast.
   */
  private void enterMonthFigure(NotificationEditActivity editor, String figure) {
    editor.findViewById(R.id.setMonthData).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.edit_month_data)).setText(figure);
    press(DialogInterface.BUTTON_POSITIVE);
  }
}
