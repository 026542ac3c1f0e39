/*
 * Stand-in for MPAndroidChart's IDataSet (not served by any registry): what charts and callers
 * read from a data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    boolean addEntry(T e);

    boolean removeEntry(T e);

    /** The colour at index, wrapping around the set's colours. */
    int getColor(int index);

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getValueTextSize();

    IValueFormatter getValueFormatter();
}
