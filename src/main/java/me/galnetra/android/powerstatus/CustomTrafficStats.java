/*
 * Byte counters since boot read by ServiceCore (mobile and total) and AppUsageView (per uid).
 * The platform's TrafficStats does the work; a counter that is unavailable reads -1
 * (TrafficStats.UNSUPPORTED). The uid list is that of the installed apps.
 */
package me.galnetra.android.powerstatus;

import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

public class CustomTrafficStats {

  public static long getMobileRxBytes() {
    return TrafficStats.getMobileRxBytes();
  }

  public static long getMobileTxBytes() {
    return TrafficStats.getMobileTxBytes();
  }

  public static long getTotalRxBytes() {
    return TrafficStats.getTotalRxBytes();
  }

  public static long getTotalTxBytes() {
    return TrafficStats.getTotalTxBytes();
  }

  public static long getUidRxBytes(int uid) {
    return TrafficStats.getUidRxBytes(uid);
  }

  public static long getUidTxBytes(int uid) {
    return TrafficStats.getUidTxBytes(uid);
  }

  /**
   * Uids of the installed apps, each once; apps sharing a uid give one entry.
   */
  public static int[] getUidList() {
    List<ApplicationInfo> apps = FlowManager.getContext().getPackageManager().getInstalledApplications(0);
    int[] uids = new int[apps.size()];
    int count = 0;
    for (ApplicationInfo app : apps) {
      boolean seen = false;
      for (int i = 0; i < count && !seen; i++) {
        seen = uids[i] == app.uid;
      }
      if (!seen) {
        uids[count++] = app.uid;
      }
    }
    return java.util.Arrays.copyOf(uids, count);
  }
}
