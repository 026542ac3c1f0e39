/*
 * The columns of the DailyUsage table (DailyUsage), for conditions and for binding rows.
 */
package me.galnetra.android.powerstatus.data;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * These are the column handles of the older table. It has an id column, which
 * DailyUsage2Properties does not have.
 */
public final class DailyUsageProperties {
  public static final Property<Integer> id = new Property<>(DailyUsage.class, "id");
  public static final Property<Long> date = new Property<>(DailyUsage.class, "date");
  public static final Property<Integer> hour = new Property<>(DailyUsage.class, "hour");
  public static final Property<Long> mobileBytes = new Property<>(DailyUsage.class, "mobileBytes");
  public static final Property<Long> totalBytes = new Property<>(DailyUsage.class, "totalBytes");

  /**
   * A fresh array is built on every call, in the order id, date, hour, mobileBytes, totalBytes,
   * which matches the field order of DailyUsage.
   */
  public static IProperty[] getAllColumnProperties() {
    return new IProperty[]{id, date, hour, mobileBytes, totalBytes};
  }
}
