/*
 * Stand-in for MPAndroidChart's LineDataSet (not served by any registry): a line through its
 * entries; the stand-in draws it straight, the other styles are kept only.
 */
package com.github.mikephil.charting.data;

import android.content.res.Resources;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mMode = Mode.LINEAR;
    private float mLineWidth = 2.5f * Resources.getSystem().getDisplayMetrics().density;
    private float mCircleRadius;
    private int mCircleColor;
    private int mFillColor;
    private int mFillAlpha;
    private int mHighLightColor;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        // This stub scales any value, negative or large. The library first clamps the width to 0
        // to 10 dp and then converts it.
        mLineWidth = width * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }
}
