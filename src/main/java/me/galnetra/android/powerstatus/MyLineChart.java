/*
 * Line chart view that, after the parent's a() setup, replaces o with a left-side
 * MinimumBoundedAxis and rebuilds q and O from it. getAxisLeft casts o, so it returns that axis.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.c.i;

public class MyLineChart extends com.github.mikephil.charting.charts.d {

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
    return (MinimumBoundedAxis) o;
  }

  @Override protected void a() {
    super.a();
    o = new MinimumBoundedAxis(i.a.LEFT);
    q = new com.github.mikephil.charting.j.m(Q, o,s);
    O = new ChartLineRenderer(this, R, Q);
  }
}
