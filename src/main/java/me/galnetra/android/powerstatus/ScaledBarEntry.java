/*
 * Bar chart entry whose getY() value is the stored value, truncated to a whole number and scaled
 * according to AppUtils.useBits.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.data.Entry;

public class ScaledBarEntry extends Entry {
    public ScaledBarEntry(float x, float y) {
        super(x, y);
    }

    /** Time of the sample, the entry's x. */
    public void setTimestamp(long timestamp) {
        setX(timestamp);
    }

    /** Bytes of the sample, the entry's y. */
    public void setValue(long value) {
        setY(value);
    }

    @Override
    public float getY() {
        long byteCount = (long) super.getY();
        // Multiplied by 8 unless byte units are selected
        return byteCount * (AppUtils.useBits == 0 ? 1 : 8);
    }
}
