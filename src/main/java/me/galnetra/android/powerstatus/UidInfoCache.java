/*
 * Resolves Android UIDs to display labels and icons through PackageManager and keeps the results
 * in a process-wide singleton cache. init must run before getInstance, which returns null until
 * then; calling init again replaces the whole cache. Lookups check the SparseArray under a lock,
 * build any missing entry outside it, then store the result. Special UIDs and shared-UID packages
 * are therefore resolved once and reused afterwards.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

public class UidInfoCache {
    private static UidInfoCache instance;

    public static UidInfoCache getInstance() {
        return instance;
    }

    public static void init(Context context, boolean skipIcons) {
        // Only the application context is stored, never the context that was passed in.
        instance = new UidInfoCache(context.getApplicationContext(), skipIcons);
    }

    private final Context appContext;
    private final SparseArray<UidInfo> cache;
    /**
     * When true, icon stays null in every UidInfo this cache builds.
     */
    private final boolean skipIcons;

    private UidInfoCache(Context context, boolean skipIcons) {
        this.appContext = context.getApplicationContext();
        this.cache = new SparseArray<>();
        this.skipIcons = skipIcons;
    }

    /**
     * With autoCreate false, a miss returns null without querying PackageManager. Building runs
     * outside the lock, so two threads missing the same uid may both build one, and the later put
     * replaces the earlier entry.
     */
    public UidInfo getUidInfo(int uid, boolean autoCreate) {
        UidInfo info;
        synchronized (this.cache) {
            info = this.cache.get(uid);
        }

        if (info == null) {
            if (!autoCreate) {
                info = null;
            } else {
                info = buildUidInfo(uid);
                synchronized (this.cache) {
                    this.cache.put(uid, info);
                }
            }
        }

        return info;
    }

    private UidInfo buildUidInfo(int uid) {
        final Resources res = appContext.getResources();
        final PackageManager pm = appContext.getPackageManager();
        final UidInfo info = new UidInfo();
        // The system name for the uid is the starting label, replaced below when a better one is
        // found.
        info.label = pm.getNameForUid(uid);
        if (!this.skipIcons) {
            info.icon = pm.getDefaultActivityIcon();
        }

        // Special uids get fixed resource labels and the default icon. These cases skip the
        // numeric fallback at the end.
        switch (uid) {
            // Removed apps
            case TrafficStats.UID_REMOVED:
                info.label = appContext.getString(R.string.data_usage_uninstalled_apps);
                if (!this.skipIcons) {
                    info.icon = pm.getDefaultActivityIcon();
                }
                break;
            // Tethering
            case TrafficStats.UID_TETHERING:
                final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                info.label = res.getString(R.string.tether_settings_title_all);
                if (!this.skipIcons) {
                    info.icon = pm.getDefaultActivityIcon();
                }
                break;
            // Root
            case android.os.Process.ROOT_UID:
                info.label = res.getString(R.string.uid_root_label);
                if (!this.skipIcons) {
                    info.icon = pm.getDefaultActivityIcon();
                }
                break;
            case android.os.Process.SYSTEM_UID:
                info.label = res.getString(R.string.process_kernel_label);
                if (!this.skipIcons) {
                    info.icon = pm.getDefaultActivityIcon();
                }
                break;
            // Ordinary uids are resolved through the packages that share them. A null package
            // array counts as zero packages and leaves the system name in place.
            default:
                final String[] packageNames = pm.getPackagesForUid(uid);
                final int length = packageNames != null ? packageNames.length : 0;
                try {
                    if (length == 1) {
                        // Only one package, lets use icon and label
                        final ApplicationInfo app = pm.getApplicationInfo(packageNames[0], 0);
                        if (app != null) {
                            info.label = app.loadLabel(pm).toString();
                            if (!this.skipIcons) {
                                info.icon = app.loadIcon(pm);
                            }
                            info.packageName = packageNames[0];
                        }
                    } else if (length > 1) {
                        // Multiple packages, try build label from shared UID
                        info.labels = new CharSequence[length];
                        for (int j = 0; j < length; j++) {
                            final PackageInfo packageInfo = pm.getPackageInfo(packageNames[j], 0);
                            final ApplicationInfo app = pm.getApplicationInfo(packageNames[j], 0);
                            if (app != null) {
                                info.packageName = packageNames[j];
                                info.labels[j] = app.loadLabel(pm).toString();
                                if (packageInfo.sharedUserLabel != 0) {
                                    info.label = pm.getText(packageNames[j],
                                            packageInfo.sharedUserLabel,
                                            packageInfo.applicationInfo).toString();
                                    if (!this.skipIcons) {
                                        info.icon = app.loadIcon(pm);
                                    }
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("DataUsage", "Error while building UI detail for uid " + uid, e);
                }

                // Falls back to the decimal uid when nothing produced a label, so uid 10123 gets
                // the label 10123.
                if (TextUtils.isEmpty(info.label)) {
                    info.label = Integer.toString(uid);
                }
        }

        return info;
    }
}
