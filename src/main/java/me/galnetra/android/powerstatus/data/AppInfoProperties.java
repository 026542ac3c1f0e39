/*
 * The columns of the AppInfo table (AppConfig), for conditions and for binding rows.
 */
package me.galnetra.android.powerstatus.data;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class AppInfoProperties {
  public static final Property<String> packageName = new Property<>(AppConfig.class, "packageName");
  public static final Property<Boolean> enabled = new Property<>(AppConfig.class, "enabled");

  public static IProperty[] getAllColumnProperties() {
    return new IProperty[]{packageName, enabled};
  }
}
