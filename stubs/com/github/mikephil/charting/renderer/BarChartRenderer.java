/*
 * Stand-in for MPAndroidChart's BarChartRenderer (not served by any registry): draws each entry as
 * a bar from zero, a stacked entry as one block per value in the set's colours.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends DataRenderer {
    /** Width of a bar in x units. */
    public static final float BAR_WIDTH = 0.85f;
    protected BarChart mChart;

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override public void drawData(Canvas c, Transformer trans) {
        BarData data = mChart.getBarData();
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float base = 0;
                for (int k = 0; k < vals.length; k++) {
                    float[] r = {e.getX() - BAR_WIDTH / 2, base + vals[k], e.getX() + BAR_WIDTH / 2, base};
                    trans.pointValuesToPixel(r);
                    mRenderPaint.setColor(set.getColor(k));
                    c.drawRect(r[0], r[1], r[2], r[3], mRenderPaint);
                    base += vals[k];
                }
            }
        }
        drawValues(c, trans, data);
    }
}
