/*
 * Bar chart entry whose b() value is the stored value, truncated to a whole number and scaled
 * according to AppUtils.useBits.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.d.j;

public class ScaledBarEntry extends j {
    public ScaledBarEntry(float x, float y) {
        super(x, y);
    }

    @Override
    public float b() {
        long b = (long) super.b();
        // Multiplied by 8 unless byte units are selected
        return b * (AppUtils.useBits == 0 ? 1 : 8);
    }
}
