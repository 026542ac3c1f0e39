/*
 * Stand-in for MPAndroidChart's LineDataProvider (not served by any registry): where a line
 * renderer takes its data from.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {
    LineData getLineData();
}
