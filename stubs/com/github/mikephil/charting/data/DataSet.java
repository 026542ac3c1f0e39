/*
 * Stand-in for MPAndroidChart's DataSet (not served by any registry): a labelled list of entries
 * with its colours and value text settings.
 */
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    private String mLabel;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 10f * Resources.getSystem().getDisplayMetrics().density;
    private IValueFormatter mValueFormatter;
    private boolean mDrawValues = true;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
    }

    @Override public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override public int getEntryCount() {
        return mValues.size();
    }

    @Override public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override public boolean addEntry(T e) {
        return mValues.add(e);
    }

    @Override public boolean removeEntry(T e) {
        return mValues.remove(e);
    }

    /**
     * Unlike the library, which copies the colours into its own list, this stub keeps the caller's
     * array itself, so later changes to that array change the set's colours.
     */
    public void setColors(int... colors) {
        mColors = colors;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    @Override public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override public int getValueTextColor() {
        return mValueTextColor;
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueFormatter(IValueFormatter f) {
        mValueFormatter = f;
    }

    /**
     * In this stub the formatter stays null until one is set, and setting null stores null. The
     * library instead hands back its default formatter, so in this stub DataRenderer prints
     * String.valueOf(y) in that case.
     */
    @Override public IValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Kept only: the stand-in scales every set on the left axis. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }
}
