/*
 * Tests of the process start-up, the main menu, the licence check and the
 * network interface report, through App and MainActivity as the app runs them.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots MainActivity in the sandbox with io work run inline, then walks the options menu, the
 * licence refusal path and the crash handler that App installs at start-up. Schedulers.trampoline
 * finishes each io subscription before the call that started it returns, so no manual triggering
 * is needed. setUp marks donating as clicked, so no reminder dialog is on top when
 * ShadowDialog.getLatestDialog is read. Services started during setup are cleared, so the only
 * intent left afterwards is the one a stop sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before public void setUp() {
    RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    // No donate reminder: it is tested with the settings.
    AppPreferences.setDonateClicked(app, true);
  }

  @After public void tearDown() {
    RxJavaPlugins.reset();
  }

  @Test public void appStartSetsUpDatabaseIconsAndCrashHandler() throws Exception {
    // The Application exists before the test runs, so the database context and the icon cache are
    // already set up; this app's own uid must resolve to an icon.
    assertSame(app, FlowManager.getContext());
    assertNotNull(UidInfoCache.getInstance().getUidInfo(Process.myUid(), true).icon);

    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> forwarded = new ArrayList<>();
    // The installed handler keeps the previous default in its private defaultHandler field;
    // swapping in a recorder shows which throwables are passed on.
    Field previous = handler.getClass().getDeclaredField("defaultHandler");
    previous.setAccessible(true);
    previous.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> forwarded.add(e));
    // RemoteServiceException is not public API, so it is built by reflection through its String
    // constructor.
    Throwable remote = (Throwable) Class.forName("android.app.RemoteServiceException")
        .getConstructor(String.class).newInstance("bad notification");
    handler.uncaughtException(Thread.currentThread(), remote);
    // That exception is swallowed: nothing reaches the previous handler.
    assertTrue(forwarded.isEmpty());
    IllegalStateException other = new IllegalStateException();
    handler.uncaughtException(Thread.currentThread(), other);
    // Any other throwable is forwarded once, as the same object.
    assertEquals(1, forwarded.size());
    assertSame(other, forwarded.get(0));
  }

  @Test public void menuOpensScreensDialogsAndStopsAfterConfirming() {
    // The interface list under /proc is absent here: the start goes on without a report.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Setup does not finish the activity, so a missing interface list does not close the screen.
    assertFalse(activity.isFinishing());
    // Drops services started during setup, so the stop checks below see only later intents.
    shadowOf(app).clearStartedServices();

    activity.onOptionsItemSelected(item(activity, ad.sffw.android.safafalkfj.R.id.action_settings));
    // Settings and about are plain activity starts, read back in order from the shadow's queue of
    // started activities.
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    activity.onOptionsItemSelected(item(activity, ad.sffw.android.safafalkfj.R.id.action_about));
    assertEquals(AboutActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    activity.onOptionsItemSelected(item(activity, ad.sffw.android.safafalkfj.R.id.action_donate));
    // The menu shows the donate dialog even though setUp marked donating as clicked.
    assertEquals(activity.getString(ad.sffw.android.safafalkfj.R.string.donate_msg),
        message(ShadowDialog.getLatestDialog()));

    activity.onOptionsItemSelected(item(activity, ad.sffw.android.safafalkfj.R.id.action_ad));
    // The ad choice is a DialogFragment committed asynchronously, so the looper is idled before
    // the lookup by tag.
    ShadowLooper.idleMainLooper();
    DialogFragment choice = (DialogFragment)
        activity.getSupportFragmentManager().findFragmentByTag("fragment_ad");
    assertTrue(choice.getDialog().isShowing());
    choice.getDialog().findViewById(ad.sffw.android.safafalkfj.R.id.back_button).performClick();
    ShadowLooper.idleMainLooper();
    // After the back button, either a dropped dialog or a hidden one passes.
    assertFalse(choice.getDialog() != null && choice.getDialog().isShowing());

    activity.onOptionsItemSelected(item(activity, ad.sffw.android.safafalkfj.R.id.action_stop));
    AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
    // Stop asks first: no service intent is sent until the positive button is pressed.
    assertTrue(shadowOf(app).getNextStartedService() == null);
    stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent stopIntent = shadowOf(app).getNextStartedService();
    assertEquals("me.galnetra.android.powerstatus.action.ACTION_STOP", stopIntent.getAction());
  }

  @Test public void refusedLicenceStopsTheServiceAndCloses() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(app).clearStartedServices();
    // checkLicense is private, so reflection calls it directly; in the sandbox it ends in refusal,
    // shown once the looper is idled.
    Method checkLicense = MainActivity.class.getDeclaredMethod("checkLicense");
    checkLicense.setAccessible(true);
    checkLicense.invoke(activity);
    ShadowLooper.idleMainLooper();

    AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(ad.sffw.android.safafalkfj.R.string.license_error_msg),
        message(refused));
    refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Confirming the refusal both finishes the activity and sends the same stop intent as the
    // menu.
    assertTrue(activity.isFinishing());
    assertEquals("me.galnetra.android.powerstatus.action.ACTION_STOP",
        shadowOf(app).getNextStartedService().getAction());
  }

  private static String message(android.app.Dialog dialog) {
    // AlertDialog puts its message text in android.R.id.message.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static MenuItem item(MainActivity activity, int id) {
    // Takes the item from the options menu the shadow captured, so onOptionsItemSelected gets the
    // real MenuItem.
    return shadowOf(activity).getOptionsMenu().findItem(id);
  }
}
