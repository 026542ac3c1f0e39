/*
 * The traffic of one hour of one day in the older DailyUsage table (see DailyUsageTable), keyed by
 * an auto-increment id; the app now records into DailyUsage2.
 */
package me.galnetra.android.powerstatus.data;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class DailyUsage extends BaseModel {
  int id;
  long date;
  int hour;
  long mobileBytes;
  long totalBytes;
}
