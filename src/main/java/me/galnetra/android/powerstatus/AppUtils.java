/*
 * Static helpers shared across the app: byte and speed formatting driven by the public unitMode
 * and useBits switches, calendar boundaries and locale-aware date strings, checks for
 * usage-access, phone-state and notification-listener access, and helpers that open system
 * settings screens. The size formatters chain (formatSize, formatSizeDefault and formatSizeInMode)
 * and all end in formatSizeWithMode. They share one static NumberFormat capped at one fraction
 * digit. The unit switches are plain static ints set elsewhere, and every formatter reads them at
 * call time, so a change applies from the next call on.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import permissions.dispatcher.PermissionUtils;

public class AppUtils {
    /**
     * Caps the largest prefix in formatSizeWithMode: 0 stops at G, 1 stops at M, and any other
     * value allows prefixes up to E.
     */
    public static int unitMode = 0;
    /**
     * 0 keeps speeds in bytes; any other value makes getSpeedUnit return bps and toDisplayBits
     * multiply by 8.
     */
    public static int useBits = 0;
    /**
     * Created with the default locale when the class loads, so its grouping and decimal symbols
     * stay fixed for the process; the static block limits output to one fraction digit.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setMaximumFractionDigits(1);
    }

    public static String getSpeedUnit() {
        // Unit label that pairs with toDisplayBits, so both must read the same useBits value.
        return useBits == 0 ? "B/s" : "bps";
    }

    /**
     * In byte mode the input is returned unchanged; otherwise it is multiplied by 8, e.g. 1250
     * becomes 10000 to pair with the bps label.
     */
    public static long toDisplayBits(long bytes) {
        return useBits == 0 ? bytes : bytes * 8;
    }

    public static long getDayStartMillis() {
        Calendar mCalendar = Calendar.getInstance();
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);

        // clear() zeroes every field, including hour, minute, second and millisecond, so restoring
        // only year, month and day gives local midnight at the start of today.
        mCalendar.clear();
        mCalendar.set(year, month, dayOfMonth);
        return mCalendar.getTimeInMillis();
    }

    public static long getHourStartMillis() {
        Calendar mCalendar = Calendar.getInstance();
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);

        // Same clear-then-set pattern as getDayStartMillis, keeping the hour and forcing minutes
        // to 0; seconds and milliseconds are already zero from clear(), so 14:37:12 becomes
        // 14:00:00.000 local time.
        mCalendar.clear();
        mCalendar.set(year, month, dayOfMonth, hour, 0);
        return mCalendar.getTimeInMillis();
    }

    /**
     * Origin of the 10-minute grid that the per-app speed window aligns its usage queries to:
     * today's local midnight, so the grid falls on the local clock's ten-minute marks.
     */
    public static long getBaseTime() {
        return getDayStartMillis();
    }

    public static String formatMonthYear(Context context, long time) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.clear();
        // setTimeInMillis overrides the cleared fields, so the instant is read in the default time
        // zone.
        mCalendar.setTimeInMillis(time);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);

        String dateFormat;
        Locale l = Locale.getDefault();
        // getBestDateTimePattern only exists from API 18, so older versions take the pattern from
        // string resources; newer ones let the platform choose the locale's order of month name
        // and year.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormat = context.getResources().getString(R.string.mdtp_date_v1_monthyear);
        } else {
            dateFormat = DateFormat.getBestDateTimePattern(l, "MMMM yyyy");
        }
        SimpleDateFormat monthDateFormat = new SimpleDateFormat(dateFormat, l);
        monthDateFormat.applyLocalizedPattern(dateFormat);
        return monthDateFormat.format(mCalendar.getTime());
    }

    public static String formatYear(Context context, long time) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.clear();
        mCalendar.setTimeInMillis(time);

        String dateFormat;
        Locale l = Locale.getDefault();
        // Same version split as formatMonthYear, with a year-only skeleton.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormat = context.getResources().getString(R.string.mdtp_date_v1_year);
        } else {
            dateFormat = DateFormat.getBestDateTimePattern(l, "yyyy");
        }
        SimpleDateFormat monthDateFormat = new SimpleDateFormat(dateFormat, l);
        monthDateFormat.applyLocalizedPattern(dateFormat);
        return monthDateFormat.format(mCalendar.getTime());
    }

    public static String formatDate(long time) {
        // Uses the long date style of the default locale and ignores unitMode.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault()).format(new Date(time));
    }

    /**
     *
     * @param size size in bytes
     * @return formatted size, suffix not included
     */
    public static String formatBytes(long size) {
        int unit = 1024;

        // The exponent is the integer part of log base 1024. For 0 the log is negative infinity
        // and the cast gives the minimum int; below 1024 it is 0. Both are raised to 1, so small
        // sizes print as whole K, e.g. 500 gives 0K.
        int exp = (int) (Math.log(size) / Math.log(unit));
        if (exp < 1) {
          exp = 1;
        } else if (size >= 1024 * 1000 && exp == 1) {
            exp = 2;
        }
        // exp is between 1 and 6 for any long here, indexing K through E.
        String pre = String.valueOf("KMGTPE".charAt(exp-1));
        double value = size / Math.pow(unit, exp);
        String out;
        if (exp > 1) {
            // only K is integer
            out = numberFormat.format(value);
        } else {
            // K values are truncated, not rounded: 2047 bytes gives 1K.
            out = (long) value + "";
        }
        return out + pre;
    }

    /**
     *
     * @param size size in bytes
     * @return formatted size with unit prefix(KB, MB..) parameter is determined by AppUtils.unitMode;
     */
    public static String formatSize(long size, boolean suffix) {
        // Reads the global unitMode; suffix true drops the trailing B.
        return formatSizeWithMode(size, AppUtils.unitMode, suffix);
    }

    public static String formatSizeWithMode(long size, int unitMode, boolean suffix) {
        String out, pre;
        // Sizes under 1024 skip the prefix logic: suffix true prints the bare number and false
        // appends B, so 512 gives 512 or 512B.
        if (size < 1024) {
            if (suffix) {
                out = "" + size;
            }
            else {
                out = size + "B";
            }
        }
        else {
            int exp = (int) (Math.log(size) / Math.log(1024));
            int divider = 1024;

            // Clamps the exponent per mode. For 5,368,709,120 bytes exp is 3: mode 0 keeps G and
            // prints 5GB, while mode 1 caps at M and prints 5120, grouped for the locale, followed
            // by MB.
            if (unitMode == 0 && exp > 3) {
                exp = 3;
            }
            else if (unitMode == 1 && exp > 2) {
                exp = 2;
            }
            pre = String.valueOf("KMGTPE".charAt(exp-1));
            double value = size / Math.pow(divider, exp);
            out = numberFormat.format(value);
            // suffix false yields e.g. 1.5MB, true yields 1.5M.
            if (!suffix) {
                out += pre + "B";
            } else {
                out += pre;
            }
        }
        return out;
    }

    public static String formatSizeInMode(long size, int unitMode) {
        return formatSizeWithMode(size, unitMode, false);
    }

    public static String formatSizeDefault(long size) {
        // Equivalent to formatSize(size, false).
        return formatSizeInMode(size, AppUtils.unitMode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        // checkOpNoThrow reports the app-op mode for this uid and package instead of throwing.
        int mode = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        // MODE_DEFAULT means the op defers to the normal permission grant, so the manifest
        // permission check decides.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return granted;
    }

    public static boolean hasPhoneStateAccess(Context mainContext) {
        // Needs API 23 or later; on older versions the && short-circuits before
        // hasUsageStatsPermission runs. Usage access and the READ_PHONE_STATE runtime permission
        // must both be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppUtils.hasUsageStatsPermission(mainContext)
                && PermissionUtils.hasSelfPermissions(
                mainContext, new String[]{Manifest.permission.READ_PHONE_STATE});
    }

    public static boolean openUsageAccessSettings(Context context) {
        // Returns true once the settings screen starts; any exception, such as no handler for the
        // action, is printed and reported as false.
        try {
            Intent intent =  new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; from
            // an Activity the screen joins the current task.
            if(!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openAppDetails(Context context) {
        // A null context does nothing; otherwise the new-task flag is always added, so any context
        // works.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void donateViaAlipay(Activity activity) {
        // The donate click is recorded first, so it is stored even if the launch below fails; then
        // fixed text goes to the clipboard and a toast confirms it.
        AppPreferences.setDonateClicked(FlowManager.getContext(), true);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("支付宝账号", "donate@powerstatus.example");
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity.getApplicationContext(), "支付宝账号已复制到剪贴板。非常感谢你的支持！", Toast.LENGTH_SHORT).show();
        Intent intent;
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry; any
            // exception from this or from startActivity is passed to Crashlytics.logException and
            // otherwise swallowed.
            intent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
            activity.startActivity(intent);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    public static void showDonateDialog(Activity activity) {
        // One button runs donateViaAlipay with this activity; the other only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.donate_title)
                .setMessage(R.string.donate_msg)
                .setPositiveButton(R.string.open_pay, (dialog, which) -> AppUtils.donateViaAlipay(activity))
                .setNegativeButton(R.string.refuse_pay, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static boolean isChineseChannel() {
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        return !"coolapk".equals("paid")
                && ("coolapk".equals("coolapk")
                || (systemLocale != null && Locale.CHINA.equals(systemLocale)));
    }

    public static void applyIntentFlags(Intent intent, boolean debug) {
        if (debug) {
            // setFlags(0) wipes any flags the caller set, so the result is exactly new-task plus
            // clear-top, with exclude-from-recents added only in debug.
            intent.setFlags(0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            intent.setFlags(0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    public static String invokeTelephonyMethod (
            Context context, String predictedMethodName, int subscription)
            throws GeminiMethodNotFoundException
    {
        String result = null;

        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Looks up a public method taking one int on the runtime class of the TelephonyManager
            // and calls it with subscription; a non-null result becomes its toString, and null
            // stays null.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Method method = telephonyClass.getMethod(predictedMethodName, int.class);
            Object ret = method.invoke(telephony, subscription);
            if (ret != null) {
                result = ret.toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether the method is missing, inaccessible or throws, is rethrown as
            // GeminiMethodNotFoundException carrying the requested name.
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return result;
    }

    public static String toHexColor(int color) {
        // Prints all 32 bits as eight uppercase hex digits, alpha first; negative ints print
        // unsigned, e.g. 0xFF00FF00 gives #FF00FF00.
        return String.format("#%08X", color);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equals(Build.MANUFACTURER);
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        ComponentName cn = new ComponentName(context, NotificationListener.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // Matches by substring of the flattened component name within the secure setting; a null
        // setting counts as not enabled.
        boolean enabled = flat != null && flat.contains(cn.flattenToString());

        return enabled;
    }

    public static boolean openNotificationListenerSettings(Context context) {
        try {
            Intent intent;
            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            if(!(context instanceof Activity)) {
                // Same new-task rule as openUsageAccessSettings, using the action string literal;
                // failures return false.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Class getServiceClass(Context context) {
        // From API 26 the notification listener is the service class; earlier versions use
        // MainService.
        return AppUtils.isOreoOrLater() ? NotificationListener.class : MainService.class;
    }

    public static void openAppDetailsForPackage(Context context, String packageName) {
        Intent intent;
        try {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app-details screen exists, falls back to the general application list.
            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            Context context = view.getContext();
            // A null view or context does nothing; the view's window token selects which window's
            // keyboard closes.
            if (null != context) {
                ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static boolean hasNetName(Context context) {
        boolean exist;
        exist = false;
        // Only API 27 and later can return true. The info patterns are scanned first, then the
        // title patterns, returning on the first exact netname token.
        if (isSdkAtLeast(Build.VERSION_CODES.O_MR1)) {
            String[] patterns = AppPreferences.getNotiInfoPattern(context);
            for (String k: patterns) {
                if ("netname".equals(k)) {
                    exist = true;
                    return exist;
                }
            }
            patterns = AppPreferences.getNotiTitlePattern(context);
            for (String k: patterns) {
                if ("netname".equals(k)) {
                    exist = true;
                    return exist;
                }
            }
        }
        return exist;
    }
}
