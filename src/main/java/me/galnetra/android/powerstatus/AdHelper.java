/*
 * The app's ad calls. Ads are not rebuilt: this is a plain stand-in that loads no ad network and
 * shows no ad, so every call is safe with any frame, including one that never held an ad.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdHelper {
    public static void initialize(Context context) {
    }

    public static void loadBanner(FrameLayout frame) {
    }

    public static void setTestDevices(FrameLayout frame) {
    }

    public static void pauseAds(ViewGroup container) {
    }

    public static void reserveAdSpace(View root) {
    }
}
