/*
 * The start: does the Android host's part under Robolectric. It launches the manifest's
 * MAIN/LAUNCHER activity, runs the activities and services that the app starts, and writes a
 * screenshot of the screen that comes up to target/start-screen.png.
 */
package me.galnetra.android.powerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Robolectric render views for real, so the screenshot drawn below
 * holds actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

  @Test
  public void launcherBringsUpMainScreenWithMonitoring() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Limiting the intent to this app's package makes the resolver return the app's own launcher
    // activity and no other installed one.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // If the manifest declares no MAIN/LAUNCHER activity, resolveActivity returns null and the
    // next line throws.
    ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
    // Making the intent explicit lets the activity receive the same action and category that a
    // launcher tap would send.
    launch.setClassName(app, launcher.activityInfo.name);
    System.out.println("launcher: " + launcher.activityInfo.name);

    Activity shown = start(Class.forName(launcher.activityInfo.name), launch);
    boolean started = true;
    // Services can start activities and activities can start services. So each pass drains both
    // queues, then runs the main looper, whose posted work may queue more starts. The loop ends
    // only after a pass that starts nothing.
    while (started) {
      started = false;
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        // Robolectric records a started service but does not run it. So each one is built from the
        // intent the app sent, then created and given one start command with flags 0 and startId
        // 1, as on a first start.
        Service service = Robolectric.buildService(
            Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
            .create().startCommand(0, 1).get();
        System.out.println("service started: " + service.getClass().getName());
        started = true;
      }
      // The last activity started becomes the screen that is checked and drawn.
      while ((next = shadowOf(app).getNextStartedActivity()) != null) {
        shown = start(Class.forName(next.getComponent().getClassName()), next);
        started = true;
      }
      ShadowLooper.idleMainLooper();
    }
    System.out.println("screen: " + shown.getClass().getName());
    NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    System.out.println("notifications posted: " + shadowOf(notifications).size());

    // The decor view is the root of the whole window, so the drawing covers the activity's content
    // and its window decor.
    View root = shown.getWindow().getDecorView();
    // The window is laid out as a 480 by 800 pixel screen. Without measure and layout the views
    // would have no size and draw nothing.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      // The dialog on top is part of what the user sees first.
      View window = dialog.getWindow().getDecorView();
      // A width of 440 leaves a 20 pixel margin on each side of the 480 screen. The height follows
      // the dialog's content, up to 800.
      window.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
      window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
      // Alpha 0x99 over black dims the screen behind the dialog.
      canvas.drawColor(0x99000000);
      // Centers the dialog vertically: for example, a 300 pixel tall dialog is drawn from y = (800
      // - 300) / 2 = 250.
      canvas.translate(20, (800 - window.getMeasuredHeight()) / 2f);
      window.draw(canvas);
      System.out.println("dialog on top: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
    // The path is relative to the working directory, and the target directory has to exist for the
    // stream to open.
    File file = new File("target/start-screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + file.getAbsolutePath());

    // After every start has run, the screen left on top must be MainActivity, still open, with
    // exactly one notification posted.
    assertEquals(MainActivity.class, shown.getClass());
    assertFalse(shown.isFinishing());
    assertEquals(1, shadowOf(notifications).size());
  }

  /**
   * setup runs create, start, postCreate and resume and makes the window visible. An activity that
   * finishes itself during start-up is still returned and is marked "(finished)" in the log.
   */
  private static Activity start(Class<?> type, Intent intent) {
    Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent)
        .setup().visible().get();
    System.out.println("activity started: " + type.getName()
        + (activity.isFinishing() ? " (finished)" : ""));
    return activity;
  }
}
