/*
 * Tests of the ignored-apps editor and the about screen, through EditActivity and
 * AboutActivity as the app opens them.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sffw.android.safafalkfj.R;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.provider.ContentUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import me.galnetra.android.powerstatus.data.AppConfig;
import me.galnetra.android.powerstatus.data.AppInfoProperties;
import me.galnetra.android.powerstatus.edit.EditActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the ignored-apps editor against a package manager holding two installed apps and a bound
 * NotificationListener, then checks that one tick reaches both the AppConfig table and
 * ServiceCore's set of ignored uids. A second test presses the feedback button first with activity
 * checks off, then with checkActivities(true) so no activity resolves. The io scheduler is swapped
 * for a TestScheduler, so the editor's background load runs only when the test triggers it.
 */
@RunWith(RobolectricTestRunner.class)
public class IgnoredAppsAboutTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Only the first test replaces the io scheduler, but resetting after both tests keeps each test
   * starting from the default RxJava hooks.
   */
  @After public void tearDown() {
    RxJavaPlugins.reset();
  }

  @Test public void ignoredAppsLoadFilterAndSaveATick() throws Exception {
    // A TestScheduler runs nothing until triggerActions, so the app list stays unloaded until the
    // explicit trigger after the activity is built.
    TestScheduler io = new TestScheduler();
    RxJavaPlugins.setIoSchedulerHandler(s -> io);
    install("com.example.alpha", "Alpha", 10122);
    install("com.example.zeta", "Zeta", 10123);
    // A bind to this component receives the binder of a real, created NotificationListener.
    Intent host = new Intent(app, NotificationListener.class);
    IBinder binder = Robolectric.buildService(NotificationListener.class, host).create().get()
        .onBind(host);
    shadowOf(app).setComponentNameAndServiceForBindService(host.getComponent(), binder);
    // A ticked row for a package that is not installed; once the list has loaded, the saved check
    // expects this row to be gone or unticked.
    AppConfig gone = new AppConfig();
    gone.packageName = "com.example.gone";
    gone.enabled = true;
    gone.onEnabled();

    EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().visible().get();
    // Trigger the io work, then idle the main looper so the results posted back to the UI thread
    // reach the adapter.
    io.triggerActions();
    ShadowLooper.idleMainLooper();
    RecyclerView list = activity.findViewById(R.id.recycler_view);
    assertEquals(3, list.getAdapter().getItemCount()); // alpha, zeta and this app
    assertFalse(saved("com.example.gone"));

    ((EditText) activity.findViewById(R.id.search)).setText("zet");
    // Filtering runs on the text change without another trigger, and only zeta's entry is left.
    assertEquals(1, list.getAdapter().getItemCount());
    // A RecyclerView creates no child views until it is measured and laid out, so getChildAt(0)
    // needs this pass; 480 by 800 pixels leaves room for the one row.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    assertEquals("Zeta", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText());
    ((CheckBox) list.getChildAt(0).findViewById(R.id.item_check)).performClick();
    // The click stores the tick straight away: zeta's row reads as enabled, and alpha has no
    // enabled row.
    assertTrue(saved("com.example.zeta"));
    assertFalse(saved("com.example.alpha"));
    ShadowLooper.idleMainLooper();
    // Reflection reaches the private ignoredUids set, which after idling holds only zeta's uid
    // 10123.
    Field ignored = ServiceCore.class.getDeclaredField("ignoredUids");
    ignored.setAccessible(true);
    assertEquals(Collections.singleton(10123), ignored.get(ServiceCore.getInstance()));
  }

  @Test public void aboutShowsVersionAndSendsFeedbackOrSaysThereIsNoMailApp() {
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals("1.3.4.262", ((TextView) activity.findViewById(R.id.about_version)).getText());

    // With activity checks off, the chooser is recorded as started, and its wrapped intent carries
    // the mail type.
    activity.findViewById(R.id.send_feedback).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", mail.getType());

    // From here startActivity throws when nothing resolves the intent, which is how the sandbox
    // models having no mail app; the second click must end in the no-email toast instead.
    shadowOf(app).checkActivities(true);
    activity.findViewById(R.id.send_feedback).performClick();
    assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
  }

  /**
   * Absence of a row and an unticked row both count as not saved.
   */
  private boolean saved(String packageName) {
    AppConfig row = ContentUtils.querySingle(AppConfig.TABLE, AppConfig.class,
        ConditionGroup.clause(AppInfoProperties.packageName.eq(packageName)), null);
    return row != null && row.enabled;
  }

  /**
   * The label comes from nonLocalizedLabel, so the list can show it without a string resource; the
   * uid is what lands in the ignored set.
   */
  private void install(String packageName, String label, int uid) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.uid = uid;
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
