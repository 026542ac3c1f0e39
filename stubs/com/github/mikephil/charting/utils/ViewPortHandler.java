/*
 * Stand-in for MPAndroidChart's ViewPortHandler (not served by any registry): the chart's size and
 * the rectangle its data is drawn in. The stand-in does not zoom; scale limits are kept only.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mChartWidth, mChartHeight;
    private float mMinScaleX = 1f, mMaxScaleX = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setMinimumScaleX(float xScale) {
        mMinScaleX = xScale;
    }

    public void setMaximumScaleX(float xScale) {
        mMaxScaleX = xScale;
    }
}
