/*
 * Passes the chart, animator and viewport handler it is given to the superclass constructor and
 * adds no behavior of its own.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class ChartLineRenderer extends LineChartRenderer {

  public ChartLineRenderer(com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider chart,
      com.github.mikephil.charting.animation.ChartAnimator animator,
      ViewPortHandler viewPortHandler) {
    super(chart, animator, viewPortHandler);
  }
}
