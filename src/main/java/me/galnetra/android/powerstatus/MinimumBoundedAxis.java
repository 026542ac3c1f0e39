/*
 * Raises the axis's lower bound to a set minimum, which defaults to 0. After the superclass
 * handles calculate(min, max), if mAxisRange has fallen below minimum, mAxisRange is set to
 * minimum. mAxisMaximum is then set to axisBottom plus minimum, where axisBottom is min, or mAxisMinimum when
 * mCustomAxisMin is true.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.components.YAxis;

public class MinimumBoundedAxis extends YAxis {

  /**
   * the minimum bounds component of the axis (lowest allowed bounds)
   */
  protected float minimum = 0;

  public MinimumBoundedAxis(YAxis.AxisDependency position) {
    super(position);
  }

  public void setMinimum(float min) {
    minimum = min;
  }

  @Override
  public void calculate(float min, float max) {
    super.calculate(min, max);
    // bounds (custom)
    if (mAxisRange < minimum) {
      float axisBottom = min;
      if (mCustomAxisMin) {
        axisBottom = mAxisMinimum;
      }
      mAxisMaximum = minimum + axisBottom;
      mAxisRange = minimum;
    }
  }
}
