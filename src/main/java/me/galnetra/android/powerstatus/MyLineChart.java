/*
 * Line chart view that, after the parent's init() setup, replaces mAxisLeft with a left-side
 * MinimumBoundedAxis and rebuilds mAxisRendererLeft and mRenderer from it. getAxisLeft casts
 * mAxisLeft, so it returns that axis.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;

public class MyLineChart extends com.github.mikephil.charting.charts.LineChart {

  public MyLineChart(Context context) {
    super(context);
  }

  public MyLineChart(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyLineChart(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public MinimumBoundedAxis getAxisLeft() {
    return (MinimumBoundedAxis) mAxisLeft;
  }

  @Override protected void init() {
    super.init();
    mAxisLeft = new MinimumBoundedAxis(YAxis.AxisDependency.LEFT);
    mAxisRendererLeft = new com.github.mikephil.charting.renderer.YAxisRenderer(mViewPortHandler, mAxisLeft,mLeftAxisTransformer);
    mRenderer = new ChartLineRenderer(this, mAnimator, mViewPortHandler);
  }
}
