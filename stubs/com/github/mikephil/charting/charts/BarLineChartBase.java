/*
 * Stand-in for MPAndroidChart's BarLineChartBase (not served by any registry): a View that keeps
 * its data, axes, legend and renderers, and in onDraw scales the data to the view: left-axis
 * labels and grid, x-axis labels, the data, and a legend row. It does not zoom, pan or animate;
 * the touch and zoom settings are kept only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bounds, axis ranges and offsets are worked out again in every onDraw, whereas the library works
 * them out in notifyDataSetChanged and draws from the stored result.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected YAxisRenderer mAxisRendererLeft;
    protected Transformer mLeftAxisTransformer;
    protected DataRenderer mRenderer;
    protected ViewPortHandler mViewPortHandler;
    protected ChartAnimator mAnimator;
    protected Legend mLegend;
    protected Description mDescription;
    /** Room left around the content, in dp. */
    protected float mMinOffset = 15f;
    /** Room in x units added on both sides of the data (half a bar for bar charts). */
    protected float mXSpace;
    protected boolean mAutoScaleMinMaxEnabled;
    /**
     * This starts on here, while the library leaves the grid background off until
     * setDrawGridBackground(true) is called.
     */
    protected boolean mDrawGridBackground = true;
    protected boolean mTouchEnabled = true, mPinchZoomEnabled, mDoubleTapToZoomEnabled = true;
    protected boolean mHighlightPerTapEnabled = true, mHighlightPerDragEnabled = true;
    protected float mVisibleXRangeMaximum, mVisibleXRangeMinimum;
    /** Left edge of the visible x range, when moved there. */
    protected float mViewX = -Float.MAX_VALUE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Creates the parts; subclasses add their renderer. Called from the constructors. */
    protected void init() {
        mAnimator = new ChartAnimator();
        mViewPortHandler = new ViewPortHandler();
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        // The right axis is created and can be configured but is never calculated or drawn,
        // whereas the library draws it when enabled, which it is by default.
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mLegend = new Legend();
        mDescription = new Description();
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /** Redraws from the data as it is now. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /**
     * The description is kept but never drawn, whereas the library draws its text in a corner of
     * the chart.
     */
    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** The widest x range shown at once. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    /** Moves the visible x range to start at xValue, as far as the data reaches. */
    public void moveViewToX(float xValue) {
        mViewX = xValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mData == null) return;
        mData.notifyDataChanged();
        if (mData.mXMin > mData.mXMax) return;
        float from = mData.mXMin, to = mData.mXMax;
        if (mVisibleXRangeMaximum > 0 && to - from > mVisibleXRangeMaximum) {
            from = Math.max(from, Math.min(mViewX, to - mVisibleXRangeMaximum));
            to = from + mVisibleXRangeMaximum;
        }
        if (mAutoScaleMinMaxEnabled) mData.calcMinMax(from, to);
        mXAxis.calculate(from - mXSpace, to + mXSpace);
        // The left axis always takes in zero and gets no extra space above or below, unlike the
        // library's YAxis, which by default pads its range by a tenth at each end and need not
        // reach zero.
        mAxisLeft.calculate(Math.min(0, mData.mYMin), Math.max(0, mData.mYMax));

        float dp = getResources().getDisplayMetrics().density, off = mMinOffset * dp;
        float[] xValues = mXAxis.isEnabled() ? mXAxis.getLabelValues() : new float[0];
        String[] xLabels = new String[xValues.length];
        float xLabelWidth = 0, yLabelWidth = 0;
        mPaint.setTextSize(mXAxis.getTextSize());
        for (int i = 0; i < xValues.length; i++) {
            xLabels[i] = mXAxis.getValueFormatter().getFormattedValue(xValues[i], mXAxis);
            xLabelWidth = Math.max(xLabelWidth, mPaint.measureText(xLabels[i]));
        }
        mPaint.setTextSize(mAxisLeft.getTextSize());
        for (float v : mAxisLeft.isEnabled() ? mAxisLeft.getLabelValues() : new float[0]) {
            yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(mAxisLeft.getValueFormatter().getFormattedValue(v, mAxisLeft)));
        }
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float bottom = off + (mXAxis.isEnabled() ? mXAxis.getTextSize() * 1.5f + xLabelWidth * (float) Math.abs(Math.sin(angle)) : 0)
                + (mLegend.isEnabled() ? mLegend.getTextSize() * 2 : 0);
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(off + (mAxisLeft.isEnabled() ? yLabelWidth + mAxisLeft.getTextSize() : 0),
                off, off, bottom);
        RectF r = mViewPortHandler.getContentRect();
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(r, mPaint);
        }
        if (mAxisLeft.isEnabled()) mAxisRendererLeft.renderAxisLabels(c);
        // Only labels are drawn for the x axis, with no grid lines or axis line, both of which the
        // library draws by default.
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize());
            mPaint.setTextAlign(angle == 0 ? Paint.Align.CENTER : Paint.Align.RIGHT);
            for (int i = 0; i < xValues.length; i++) {
                float[] p = {xValues[i], 0};
                mLeftAxisTransformer.pointValuesToPixel(p);
                float y = r.bottom + mXAxis.getTextSize() * 1.2f;
                c.save();
                c.rotate(mXAxis.getLabelRotationAngle(), p[0], y);
                c.drawText(xLabels[i], p[0], y, mPaint);
                c.restore();
            }
            mPaint.setTextAlign(Paint.Align.LEFT);
        }
        c.save();
        c.clipRect(r);
        mRenderer.drawData(c, mLeftAxisTransformer);
        c.restore();
        if (mLegend.isEnabled()) drawLegend(c, r.left, getHeight() - off - mLegend.getTextSize() / 2);
    }

    /** One colour square and label per data set, or per stack value of a stacked bar set. */
    private void drawLegend(Canvas c, float x, float y) {
        float size = mLegend.getTextSize();
        mPaint.setTextSize(size);
        for (IDataSet<?> set : mData.getDataSets()) {
            String[] labels = set instanceof IBarDataSet && ((IBarDataSet) set).getStackLabels() != null
                    ? ((IBarDataSet) set).getStackLabels() : new String[]{set.getLabel()};
            for (int i = 0; i < labels.length; i++) {
                mPaint.setColor(set.getColor(i));
                c.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, mPaint);
                mPaint.setColor(mLegend.getTextColor());
                c.drawText(labels[i], x + size * 1.2f, y, mPaint);
                x += size * 2.2f + mPaint.measureText(labels[i]);
            }
        }
    }
}
