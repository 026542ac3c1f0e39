/*
 * Stand-in for MPAndroidChart's ChartAnimator (not served by any registry): the stand-in does not
 * animate; charts draw all their values at once.
 */
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
