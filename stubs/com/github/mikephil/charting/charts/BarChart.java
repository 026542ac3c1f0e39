/*
 * Stand-in for MPAndroidChart's BarChart (not served by any registry).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void init() {
        super.init();
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        // This always pads the x range by half a bar, which the library does only after
        // setFitBars(true).
        mXSpace = BarChartRenderer.BAR_WIDTH / 2;
    }

    public BarData getBarData() {
        return mData;
    }
}
