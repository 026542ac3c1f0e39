/*
 * One installed app in the list of apps whose traffic is ignored, a row of the AppInfo table (see
 * AppInfoTable). enabled is the tick: it is stored, sent to the service and read by the service at
 * start-up. Label, icon, uid and visibility only live in the list.
 */
package me.galnetra.android.powerstatus.data;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class AppConfig extends BaseModel {
  // Names the table in ContentUtils queries.
  public static final Uri TABLE = Uri.parse("content://me.galnetra.android.powerstatus/AppInfo");

  public String packageName;
  public boolean enabled;
  public int uid;
  public Drawable icon;
  private String label;
  private boolean visible;

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  // Both store the tick, keyed by package name.
  public void onEnabled() {
    save();
  }

  public void onDisabled() {
    save();
  }
}
