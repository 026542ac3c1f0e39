/*
 * Stand-in for MPAndroidChart's BarDataSet (not served by any registry): bars, with one label per
 * stack value for stacked bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] mStackLabels;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    @Override public String[] getStackLabels() {
        return mStackLabels;
    }
}
