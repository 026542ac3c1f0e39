/*
 * Passes the chart, animator and viewport handler it is given to the superclass constructor and
 * adds no behavior of its own.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.j.g;
import com.github.mikephil.charting.k.j;

public class ChartLineRenderer extends g {

  public ChartLineRenderer(com.github.mikephil.charting.g.a.d chart,
      com.github.mikephil.charting.a.a_2 animator,
      j viewPortHandler) {
    super(chart, animator, viewPortHandler);
  }
}
