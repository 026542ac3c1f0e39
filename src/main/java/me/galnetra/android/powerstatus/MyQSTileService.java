/*
 * Quick Settings tile that shows the current speed as an icon. Other code calls sendSpeed, which
 * starts this service with an update-icon intent only while the tile is visible; onStartCommand
 * reads the speed extra, and updateTile picks the icon from SizeIconMapper. The static listening
 * flag, set between onStartListening and onStopListening, gates both the sender and the receiver.
 * Tapping the tile opens LaunchAppActivity.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class MyQSTileService extends TileService {
  /**
   * Static so that sendSpeed, which has no service instance, can check it.
   */
  private static boolean listening;

  @Override public void onStartListening() {
    super.onStartListening();
    listening = true;
  }

  @Override public void onStopListening() {
    super.onStopListening();
    // Resets the tile to the zero-speed icon before the flag is cleared, since later updates are
    // dropped.
    updateTile(0);
    listening = false;
  }

  @Override public void onTileAdded() {
    super.onTileAdded();
  }

  @Override public void onTileRemoved() {
    super.onTileRemoved();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("me.galnetra.android.powerstatus.action.ACTION_UPDATE_ICON".equals(intent.getAction())) {
        // A missing extra reads as 0.
        long speed = intent.getLongExtra("me.galnetra.android.powerstatus.extra.EXTRA_SPEED", 0);
        updateSpeed(speed);
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void updateSpeed(long speed) {
    // Checked again on delivery because the tile may stop listening after sendSpeed has queued the
    // intent.
    if (listening) {
      updateTile(speed);
    }
  }

  private void updateTile(long speed) {
    Tile tile = getQsTile();
    if (tile != null) {
      tile.setState(Tile.STATE_ACTIVE);
      tile.setLabel(getString(R.string.current_speed));
      tile.setIcon(
          Icon.createWithResource(MyQSTileService.this, SizeIconMapper.getIcon((int) speed)));
      tile.updateTile();
    }
  }

  @Override public void onClick() {
    super.onClick();
    try {
      // Collapses the panel and opens the trampoline activity (a new task, as a service starts
      // it); any failure is reported to Answers and otherwise ignored.
      startActivityAndCollapse(new Intent(this, LaunchAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      Answers.getInstance().logCustom(new CustomEvent("error").putCustomAttribute("type", "MyQSTileService#onClick"));
      e.printStackTrace();
    }
  }

  @Override public IBinder onBind(Intent intent) {
    try {
      // A binding failure is reported to Answers and returns null, so the system gets no binder
      // instead of a crash.
      return super.onBind(intent);
    } catch (Exception e) {
      Answers.getInstance().logCustom(
          new CustomEvent("error").putCustomAttribute("type", "MyQSTileService#onBind"));
      e.printStackTrace();
      return null;
    }
  }

  public static void sendSpeed(Context context, long speed) {
    if (listening) {
      Intent intent = new Intent(context, MyQSTileService.class);
      intent.setAction("me.galnetra.android.powerstatus.action.ACTION_UPDATE_ICON");
      intent.putExtra("me.galnetra.android.powerstatus.extra.EXTRA_SPEED", speed);
      context.startService(intent);
    }
  }
}
