/*
 * Stand-in for MPAndroidChart's DataRenderer (not served by any registry): draws a chart's data
 * sets and their value texts.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class DataRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Draws the data, scaled by trans. */
    public abstract void drawData(Canvas c, Transformer trans);

    /** Draws each entry's y above its point, as the set's formatter writes it. */
    protected void drawValues(Canvas c, Transformer trans, ChartData<?> data) {
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IDataSet<?> set = data.getDataSets().get(s);
            if (!set.isDrawValuesEnabled()) continue;
            IValueFormatter f = set.getValueFormatter();
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(set.getValueTextSize());
            // This stub draws every entry's value, with no limit on how many. The library draws
            // values only while the chart shows fewer entries than its maximum visible count.
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = {e.getX(), e.getY()};
                trans.pointValuesToPixel(p);
                c.drawText(f == null ? String.valueOf(e.getY()) : f.getFormattedValue(e.getY(), e, s, mViewPortHandler),
                        p[0], p[1] - mValuePaint.getTextSize() / 2, mValuePaint);
            }
        }
    }
}
