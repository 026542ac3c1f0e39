/*
 * Stand-in for MPAndroidChart's Transformer (not served by any registry): turns values into
 * pixels of the view port's content rectangle.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    protected ViewPortHandler mViewPortHandler;
    private float mXMin, mYMin, mScaleX, mScaleY;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        RectF r = mViewPortHandler.getContentRect();
        mXMin = xChartMin;
        mYMin = yChartMin;
        mScaleX = r.width() / deltaX;
        mScaleY = r.height() / deltaY;
    }

    /** Turns x, y pairs of values into pixels in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF r = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = r.left + (pts[i] - mXMin) * mScaleX;
            pts[i + 1] = r.bottom - (pts[i + 1] - mYMin) * mScaleY;
        }
    }
}
