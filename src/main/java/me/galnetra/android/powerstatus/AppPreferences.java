/*
 * Static helpers that read and write settings by key, each call going straight to one of two
 * stores: the MultiprocessPreferences default store, which holds the service pause flag,
 * notification patterns, floating window layout and colors, month data offsets and permission
 * flags, and PreferenceManager's default SharedPreferences, which holds the disclaimer, donate,
 * app usage and noti up/down flags. Nothing is cached, so every getter reflects the latest write
 * to its store. A key must always be read through the same store it was written to. The ByRes
 * variants turn a string resource into the key before delegating.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;

public class AppPreferences {
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return MultiprocessPreferences.reader(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return MultiprocessPreferences.reader(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return MultiprocessPreferences.reader(context).getLong(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return MultiprocessPreferences.reader(context).getString(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return MultiprocessPreferences.reader(context).getFloat(key, defaultValue);
    }

    /**
     * Uses the resource's text from context.getString as the key, not the numeric id, so every
     * caller passing the same resource hits the same entry.
     */
    public static boolean getBooleanByRes(Context context, int key, boolean defaultValue) {
        return getBoolean(context, context.getString(key), defaultValue);
    }

    public static String getStringByRes(Context context, int key, String defaultValue) {
        return getString(context, context.getString(key), defaultValue);
    }

    /**
     * Stored under a fixed literal key in the multi-process store; isServicePaused reports false
     * until the first write.
     */
    public static void setServicePaused(Context context, boolean value) {
        MultiprocessPreferences.reader(context).edit().putBoolean("KEY_SERVICE_PAUSE", value).apply();
    }

    public static boolean isServicePaused(Context context) {
        return getBoolean(context, "KEY_SERVICE_PAUSE", false);
    }

    /**
     * This flag lives in PreferenceManager's store, so it has to be read back through
     * isDisclaimerShown rather than getBoolean, which reads the other store.
     */
    public static void setDisclaimerShown(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_DISCLAIMER_SHOW", value).apply();
    }

    public static boolean isDisclaimerShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_DISCLAIMER_SHOW", false);
    }

    public static void setDonateClicked(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_DONATE_CLICKED", value).apply();
    }

    public static boolean isDonateClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_DONATE_CLICKED", false);
    }

    public static void setDonateLastShow(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("KEY_DONATE_LAST_SHOW", value)
            .apply();
    }

    /**
     * Returns -1 until a time has been stored, which lets callers tell "never shown" apart from
     * any stored value.
     */
    public static long getDonateLastShow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("KEY_DONATE_LAST_SHOW", -1);
    }

    public static boolean isHideOnStatus(Context context) {
        return getBooleanByRes(context, R.string.pref_hide_on_status_key, false);
    }

    /**
     * The stored pattern is a list of tokens separated by single spaces; the default "speed"
     * yields a one-element array, and setNotiTitlePattern must store tokens joined the same way
     * for the split to round-trip.
     */
    public static String[] getNotiTitlePattern(Context context) {
        return getString(context, "KEY_NOTI_TITLE_PATTERN", "speed").split(" ");
    }

    public static void setNotiTitlePattern(Context context, String pattern) {
        MultiprocessPreferences.reader(context).edit().putString("KEY_NOTI_TITLE_PATTERN", pattern).apply();
    }

    /**
     * The default "traffic_data traffic_wifi" splits into two tokens, in that order.
     */
    public static String[] getNotiInfoPattern(Context context) {
        return getString(context, "KEY_NOTI_INFO_PATTERN", "traffic_data traffic_wifi")
            .split(" ");
    }

    public static void setNotiInfoPattern(Context context, String pattern) {
        MultiprocessPreferences.reader(context).edit().putString("KEY_NOTI_INFO_PATTERN", pattern).apply();
    }

    public static boolean isExcludeRecent(Context context) {
        return getBooleanByRes(context, R.string.pref_exclude_recent_key, false);
    }

    public static int getFloatingXPos(Context context) {
        return getInt(context, "KEY_FLOATING_WINDOW_X_POS", -1);
    }

    /**
     * Appends the orientation number straight onto the base key, so orientation 2 reads
     * "KEY_FLOATING_WINDOW_X_POS2"; -1 means nothing was saved for that orientation. The plain
     * getter uses the bare key, which is a separate entry.
     */
    public static int getFloatingXPosFor(Context context, int orientation) {
        return getInt(context, "KEY_FLOATING_WINDOW_X_POS" + orientation, -1);
    }

    public static void setFloatingXPos(Context context, int xPos) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_WINDOW_X_POS", xPos).apply();
    }

    public static void setFloatingXPosFor(Context context, int orientation, int xPos) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_WINDOW_X_POS" + orientation, xPos).apply();
    }

    public static int getFloatingYPos(Context context) {
        return getInt(context, "KEY_FLOATING_WINDOW_Y_POS", -1);
    }

    /**
     * Same scheme as the X position: base key plus orientation digits, with -1 when unset.
     */
    public static int getFloatingYPosFor(Context context, int orientation) {
        return getInt(context, "KEY_FLOATING_WINDOW_Y_POS" + orientation, -1);
    }

    public static void setFloatingYPos(Context context, int yPos) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_WINDOW_Y_POS", yPos).apply();
    }

    public static void setFloatingYPosFor(Context context, int orientation, int yPos) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_WINDOW_Y_POS" + orientation, yPos).apply();
    }

    public static boolean isAppUsageNeverShow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_APP_USAGE_NEVER_SHOW", false);
    }

    public static void setAppUsageNeverShow(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_APP_USAGE_NEVER_SHOW", true).apply();
    }

    /**
     * The fallback comes from a color resource resolved on every call, so it applies to anyone who
     * never stored a color.
     */
    public static int getFloatingBgColor(Context context) {
        return getInt(context, "KEY_FLOATING_BG_COLOR",
                ContextCompat.getColor(context, R.color.default_floating_bg_color));
    }

    public static void setFloatingBgColor(Context context, int color) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_BG_COLOR", color).apply();
    }

    public static int getFloatingTextColor(Context context) {
        return getInt(context, "KEY_FLOATING_TEXT_COLOR", Color.WHITE);
    }

    public static void setFloatingTextColor(Context context, int color) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_TEXT_COLOR", color).apply();
    }

    public static void setFloatingShowUp(Context context, boolean flag) {
        MultiprocessPreferences.reader(context).edit().putBoolean(context.getString(R.string.pref_floating_show_up_key), flag).apply();
    }

    public static void setFloatingBgRadius(Context context, int progress) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_BG_RADIUS", progress).apply();
    }

    public static int getFloatingBgRadius(Context context) {
        // Falls back to a radius of 2 when nothing is stored.
        return getInt(context, "KEY_FLOATING_BG_RADIUS", 2);
    }

    public static boolean isFloatingShowIcon(Context context) {
        return getBoolean(context, "KEY_FLOATING_SHOW_ICON", false);
    }

    public static void setFloatingShowIcon(Context context, boolean flag) {
        MultiprocessPreferences.reader(context).edit().putBoolean("KEY_FLOATING_SHOW_ICON", flag).apply();
    }

    public static int getFloatingTextAlignment(Context context) {
        // Falls back to 1 when no alignment is stored.
        return getInt(context, "KEY_FLOATING_TEXT_ALIGNMENT", 1);
    }

    public static void setFloatingTextAlignment(Context context, int align) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_FLOATING_TEXT_ALIGNMENT", align).apply();
    }

    public static float getFloatingScale(Context context) {
        // A scale of 1f is the fallback, so an unset value leaves the size unchanged.
        return getFloat(context, "KEY_FLOATING_SCALE", 1f);
    }

    public static void setFloatingScale(Context context, float value) {
        MultiprocessPreferences.reader(context).edit().putFloat("KEY_FLOATING_SCALE",
            value).apply();
    }

    /**
     * Unlike the other writers this one uses commit, which writes synchronously and returns a
     * success flag that is ignored here. It also targets PreferenceManager's store, not the
     * multi-process one.
     */
    public static void setNotiUpDown(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_noti_up_down_key), flag)
                .commit();
    }

    /**
     * The key is the base plus year and month appended as decimal digits with no separator: year 5
     * and month 3 give "KEY_MONTH_DATA_OFFSET53". getMonthDataOffset builds the identical key and
     * falls back to 0.
     */
    public static void setMonthDataOffset(Context context, int year, int month, long data) {
        MultiprocessPreferences.reader(context).edit().putLong("KEY_MONTH_DATA_OFFSET" + year + month, data).apply();
    }

    public static long getMonthDataOffset(Context context, int year, int month) {
        return getLong(context, "KEY_MONTH_DATA_OFFSET" + year + month, 0);
    }

    public static void setMonthStartDay(Context context, int day) {
        MultiprocessPreferences.reader(context).edit().putInt("KEY_MONTH_START_DAY", day).apply();
    }

    public static int getMonthStartDay(Context context) {
        // A start day of 1 is used until one is stored.
        return getInt(context, "KEY_MONTH_START_DAY", 1);
    }

    public static void setNotiHide(Context context, boolean flag) {
        MultiprocessPreferences.reader(context).edit().putBoolean(context.getString(R.string.pref_noti_hide_key), flag).apply();
    }

    /**
     * Defaults to true, so it reports true until clearFirstPermission stores false; nothing here
     * writes true back.
     */
    public static boolean isFirstPermission(Context context) {
        return getBoolean(context, "KEY_IS_FIRST_PERMISSION", true);
    }

    public static void clearFirstPermission(Context context) {
        MultiprocessPreferences.reader(context).edit().putBoolean("KEY_IS_FIRST_PERMISSION", false).apply();
    }

    /**
     * Below API 23 this is false without reading the stored flag, so a true value written by
     * setUseSystemApi on such devices has no effect here.
     */
    static boolean isSystemApiEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getBooleanByRes(context, R.string.pref_use_system_api_key, false);
    }

    public static void setUseSystemApi(Context context, boolean useSystemApi) {
        MultiprocessPreferences.reader(context).edit().putBoolean(context.getString(R.string.pref_use_system_api_key), useSystemApi).apply();
    }

    /**
     * On API 23 and later an unwritten flag counts as true; below 23 the result is always false.
     */
    public static boolean isFirstAppUsageGranted(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getBooleanByRes(context, R.string.pref_first_app_usage_granted, true);
    }

    public static void setFirstAppUsageGranted(Context context, boolean flag) {
        MultiprocessPreferences.reader(context).edit().putBoolean(context.getString(R.string.pref_first_app_usage_granted), flag).apply();
    }
}
