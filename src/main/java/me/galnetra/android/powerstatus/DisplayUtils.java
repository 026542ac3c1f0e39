/*
 * Screen measurement helpers: converts dp to pixels with the display density and reads the
 * height of the system status bar (0 when the platform defines none).
 */
package me.galnetra.android.powerstatus;

import android.content.Context;

public class DisplayUtils {
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
