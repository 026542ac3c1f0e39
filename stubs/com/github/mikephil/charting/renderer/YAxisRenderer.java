/*
 * Stand-in for MPAndroidChart's YAxisRenderer (not served by any registry): draws the axis' labels
 * left of the content and a grid line across it at each label.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer {
    protected ViewPortHandler mViewPortHandler;
    protected YAxis mYAxis;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mGridPaint = new Paint();

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mYAxis = yAxis;
        mTrans = trans;
        mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStyle(Paint.Style.STROKE);
    }

    public void renderAxisLabels(Canvas c) {
        RectF r = mViewPortHandler.getContentRect();
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());
        // This stub puts labels left of the content whatever the axis side, and draws a grid line
        // with each label. The library puts right-axis labels on the right and draws grid lines in
        // a separate pass.
        for (float v : mYAxis.getLabelValues()) {
            float[] p = {0, v};
            mTrans.pointValuesToPixel(p);
            c.drawLine(r.left, p[1], r.right, p[1], mGridPaint);
            c.drawText(mYAxis.getValueFormatter().getFormattedValue(v, mYAxis),
                    r.left - mYAxis.getTextSize() / 2, p[1] + mYAxis.getTextSize() / 3, mAxisLabelPaint);
        }
    }
}
