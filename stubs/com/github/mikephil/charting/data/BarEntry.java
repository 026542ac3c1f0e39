/*
 * Stand-in for MPAndroidChart's BarEntry (not served by any registry): a bar, plain or stacked;
 * a stacked bar's y is the sum of its values.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] vals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, 0);
        setVals(vals);
    }

    public float[] getYVals() {
        return vals;
    }

    public void setVals(float[] vals) {
        this.vals = vals;
        float sum = 0;
        for (float v : vals) sum += v;
        setY(sum);
    }
}
