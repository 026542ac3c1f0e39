/*
 * The columns of the DailyUsage2 table (DailyTrafficRecord), for conditions and for binding rows.
 */
package me.galnetra.android.powerstatus.data;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Each name must match both a column of DailyUsage2 and a field of DailyTrafficRecord, because the
 * Property name is what goes into the SQL.
 */
public final class DailyUsage2Properties {
  public static final Property<Long> date = new Property<>(DailyTrafficRecord.class, "date");
  public static final Property<Integer> hour = new Property<>(DailyTrafficRecord.class, "hour");
  public static final Property<Long> mobileBytes = new Property<>(DailyTrafficRecord.class, "mobileBytes");
  public static final Property<Long> totalBytes = new Property<>(DailyTrafficRecord.class, "totalBytes");

  /**
   * A new array is built on each call, in the order date, hour, mobileBytes, totalBytes, so a
   * caller can change it without affecting the constants.
   */
  public static IProperty[] getAllColumnProperties() {
    return new IProperty[]{date, hour, mobileBytes, totalBytes};
  }
}
