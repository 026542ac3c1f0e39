/*
 * Stand-in for MPAndroidChart's LineChartRenderer (not served by any registry): draws each line
 * set as straight segments through its entries.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {
    protected LineDataProvider mChart;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override public void drawData(Canvas c, Transformer trans) {
        LineData data = mChart.getLineData();
        for (ILineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n < 2) continue;
            float[] pts = new float[n * 2];
            for (int i = 0; i < n; i++) {
                pts[2 * i] = set.getEntryForIndex(i).getX();
                pts[2 * i + 1] = set.getEntryForIndex(i).getY();
            }
            trans.pointValuesToPixel(pts);
            float[] lines = new float[(n - 1) * 4];
            for (int i = 0; i < n - 1; i++) System.arraycopy(pts, 2 * i, lines, 4 * i, 4);
            // In this stub the whole line takes the set's first colour. The library, when given
            // several colours, draws each segment in the colour of the entry it starts from.
            mRenderPaint.setColor(set.getColor(0));
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            c.drawLines(lines, mRenderPaint);
        }
        drawValues(c, trans, data);
    }
}
