/*
 * Stand-in for MPAndroidChart's Description (not served by any registry): the callers only clear
 * it, so it carries nothing.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
