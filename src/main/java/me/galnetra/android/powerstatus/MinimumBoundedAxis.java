/*
 * Raises the axis's lower bound to a set minimum, which defaults to 0. After the superclass
 * handles a(min, max), if u has fallen below minimum, u is set to minimum. s is then set to
 * minimum plus a margin, which is min, or t when q is true.
 */
package me.galnetra.android.powerstatus;

import com.github.mikephil.charting.c.i;

public class MinimumBoundedAxis extends i {

  /**
   * the minimum bounds component of the axis (lowest allowed bounds)
   */
  protected float minimum = 0;

  public MinimumBoundedAxis(i.a_2 position) {
    super(position);
  }

  public void setMinimum(float min) {
    minimum = min;
  }

  @Override
  public void a(float min, float max) {
    super.a(min, max);
    // bounds (custom)
    if (u < minimum) {
      float margin = min;
      if (q) {
        margin = t;
      }
      s = minimum + margin;
      u = minimum;
    }
  }
}
