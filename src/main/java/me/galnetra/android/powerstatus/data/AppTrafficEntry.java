/*
 * One app's (uid's) traffic over a queried window, split into mobile and Wi-Fi bytes. The traffic
 * type picks which bytes count: 2 mobile and Wi-Fi (the default), 0 mobile only, 1 Wi-Fi only.
 * Entries sort by those bytes, largest first.
 */
package me.galnetra.android.powerstatus.data;

import android.graphics.drawable.Drawable;

public class AppTrafficEntry implements Comparable<AppTrafficEntry> {
    public int uid;
    public String appName;
    public Drawable icon;
    public String packageName;
    public long startTime;
    public long endTime;
    public long mobileRxBytes;
    public long mobileTxBytes;
    public long mobileBytes;
    public long wifiRxBytes;
    public long wifiTxBytes;
    public long wifiBytes;
    private int trafficType = 2;

    public void setTrafficType(int trafficType) {
        this.trafficType = trafficType;
    }

    public int getType() {
        return trafficType;
    }

    public long getTotalBytes() {
        return trafficType == 0 ? mobileBytes : trafficType == 1 ? wifiBytes : mobileBytes + wifiBytes;
    }

    @Override
    public int compareTo(AppTrafficEntry o) {
        return Long.compare(o.getTotalBytes(), getTotalBytes());
    }
}
