/*
 * The traffic of one hour of one day, a row of the DailyUsage2 table (see DailyUsage2Table). date
 * is the start of the day in millis and hour 0 to 23; hour -1 marks a sum over a day or a month.
 * totalBytes counts all traffic including the mobile part, so Wi-Fi is totalBytes - mobileBytes.
 */
package me.galnetra.android.powerstatus.data;

import android.net.Uri;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class DailyTrafficRecord extends BaseModel {
  // Names the table in ContentUtils queries.
  public static final Uri TABLE = Uri.parse("content://me.galnetra.android.powerstatus/DailyUsage2");

  long date;
  int hour;
  long mobileBytes;
  long totalBytes;

  public DailyTrafficRecord() {
  }

  public DailyTrafficRecord(long date, int hour) {
    this.date = date;
    this.hour = hour;
  }

  public long getDate() {
    return date;
  }

  public int getHour() {
    return hour;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public long getMobileBytes() {
    return mobileBytes;
  }

  public void setMobileBytes(long mobileBytes) {
    this.mobileBytes = mobileBytes;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }
}
