/*
 * Stand-in for MPAndroidChart's Legend (not served by any registry): the row of colour keys the
 * chart draws under itself.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
