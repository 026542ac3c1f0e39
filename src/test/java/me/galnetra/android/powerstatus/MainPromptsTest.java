/*
 * Tests of what MainActivity asks on start: the weekly donate reminder and donating, the
 * location permission for the Wi-Fi name and the unit mode from the max-unit setting.
 */
package me.galnetra.android.powerstatus;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity repeatedly under different preference and package-manager states, then reads
 * back the dialogs, toasts, permission requests and started activities each start produces. setUp
 * marks the disclaimer as shown so it never covers the prompt under test. start builds and resumes
 * an activity, then idles the main looper so posted dialogs appear. dialog scans every dialog
 * shown so far and keeps the newest match, which lets a test tell whether a later start showed a
 * new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPromptsTest {
  /**
   * Package of the wallet app that the reminder's positive button opens.
   */
  private static final String WALLET = "com.eg.android.AlipayGphone";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    AppPreferences.setDisclaimerShown(app, true);
  }

  @Test
  public void weeklyDonateReminderCopiesTheAccountAndOpensTheWallet() {
    ComponentName wallet = new ComponentName(WALLET, WALLET + ".Launcher");
    // Registers a launcher activity for the wallet package, so a launch intent for it resolves to
    // this component.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, launcher);
    // Eight days since the last show is past the seven-day wait, so this start shows the reminder.
    AppPreferences.setDonateLastShow(app, daysAgo(8));

    start();
    Dialog reminder = dialog(R.string.donate_msg);
    // Showing the reminder stamps a new last-show time within the past day.
    assertTrue(AppPreferences.getDonateLastShow(app) > daysAgo(1));
    // Positive copies the account to the clipboard, shows a toast, opens the wallet's launcher and
    // counts as donating.
    press(reminder, DialogInterface.BUTTON_POSITIVE);
    assertEquals("donate@powerstatus.example", ((ClipboardManager) app.getSystemService(
        ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("支付宝账号已复制到剪贴板。非常感谢你的支持！", ShadowToast.getTextOfLatestToast());
    assertEquals(wallet, shadowOf(app).getNextStartedActivity().getComponent());
    assertTrue(AppPreferences.isDonateClicked(app));
  }

  @Test
  public void reminderWaitsSevenDaysFromTheLastShowOrInstallAndNeverShowEndsIt() {
    // The app was installed a day ago and has no last show, so the first start is within the
    // seven-day wait.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .firstInstallTime = daysAgo(1);
    start();
    AppPreferences.setDonateLastShow(app, daysAgo(6));
    start();
    // With six days since the last show, still within the wait; because dialog scans every shown
    // dialog, this null covers both starts.
    assertNull(dialog(R.string.donate_msg));

    AppPreferences.setDonateLastShow(app, daysAgo(8));
    start();
    Dialog reminder = dialog(R.string.donate_msg);
    // At eight days the reminder shows, and the neutral button marks donating as clicked.
    press(reminder, DialogInterface.BUTTON_NEUTRAL);
    assertTrue(AppPreferences.isDonateClicked(app));
    AppPreferences.setDonateLastShow(app, daysAgo(8));
    start();
    // Past the wait again, no new reminder appears: the newest match is still the earlier dialog.
    assertEquals(reminder, dialog(R.string.donate_msg));
  }

  @Test
  public void netNameInAPatternRequestsTheLocationPermission() {
    AppPreferences.setNotiTitlePattern(app, "speed netname");
    // With no grant and no rationale, netname in the title pattern makes the start ask for coarse
    // location at once, with request code 1.
    ShadowActivity.PermissionsRequest request = shadowOf(start().get()).getLastRequestedPermission();
    assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    assertEquals(1, request.requestCode);
  }

  @Test
  public void locationPermissionHeldOrExplainedFirst() {
    AppPreferences.setNotiInfoPattern(app, "netname");
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
    // With a rationale wanted, nothing is requested until the explanation's positive button is
    // pressed, and then with code 1.
    MainActivity main = start().get();
    assertNull(shadowOf(main).getLastRequestedPermission());
    press(dialog(R.string.permission_location_rationale), DialogInterface.BUTTON_POSITIVE);
    assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);

    MainActivity refused = start().get();
    // Negative shows the denied toast and requests nothing.
    press(dialog(R.string.permission_location_rationale), DialogInterface.BUTTON_NEGATIVE);
    assertEquals(app.getString(R.string.permission_location_denied), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(refused).getLastRequestedPermission());

    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
    Dialog last = dialog(R.string.permission_location_rationale);
    // Once the permission is held, a start neither asks nor explains: the newest rationale dialog
    // is still the earlier one.
    assertNull(shadowOf(start().get()).getLastRequestedPermission());
    assertEquals(last, dialog(R.string.permission_location_rationale));
  }

  @Test
  public void maxUnitSettingSetsTheUnitModeOnStart() {
    // unitMode is static and outlives tests, so it is set to 0 first; "mb" then gives 1.
    AppUtils.unitMode = 0;
    MultiprocessPreferences.reader(app).edit().putString(app.getString(R.string.pref_max_unit_key), "mb").apply();
    ActivityController<MainActivity> main = start();
    assertEquals(1, AppUtils.unitMode);
    MultiprocessPreferences.reader(app).edit().putString(app.getString(R.string.pref_max_unit_key), "gb").apply();
    // Restarting the same activity re-reads the setting, and "gb" gives 0.
    main.pause().stop().start();
    assertEquals(0, AppUtils.unitMode);
  }

  private static ActivityController<MainActivity> start() {
    // setup runs create, start, post-create, resume and visible; idling then lets posted dialogs
    // and permission requests happen.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    return main;
  }

  /**
   * A time N days before now by the system clock, for last-show and install times.
   */
  private static long daysAgo(int days) {
    return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
  }

  /** The last dialog shown with this message, or null. */
  private Dialog dialog(int message) {
    Dialog found = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      TextView text = dialog.findViewById(android.R.id.message);
      // Found is overwritten on every match, so the last matching dialog wins; dialogs without a
      // message view are skipped.
      found = text != null && text.getText().toString().equals(app.getString(message)) ? dialog : found;
    }
    return found;
  }

  private static void press(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    // Idles so work posted by the click runs before the caller's assertions.
    ShadowLooper.idleMainLooper();
  }
}
