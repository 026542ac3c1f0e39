/*
 * Holds the row list that UsageAdapter displays for one statistics page. The list has four fixed
 * header rows (picker, chart, sum and time), followed by either per-app traffic entries or daily
 * package records, depending on mode. Setters for entries, packages and the Wi-Fi and data toggles
 * rebuild the whole list. setStartTime, setRange and setDataSource instead patch the current
 * header items in place and then notify the adapter. The chart data is derived from dataSource
 * according to the two toggles and cached in chartData so that every rebuild reuses it.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.galnetra.android.powerstatus.UsageAdapter.UsageItem;
import me.galnetra.android.powerstatus.data.AppTrafficEntry;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;

public class ChartDataModel {
    public static int MODE_PACKAGE = 0;
    public static int MODE_SUMMARY = 1;

    private final Context context;
    private final int type;
    private final UsageAdapter adapter;
    /**
     * Defaults to summary mode. setMode alone does not rebuild, so callers change the mode before
     * calling setEntries or setPackages, which do rebuild.
     */
    private int mode = MODE_SUMMARY;
    private long startTime;
    private List<AppTrafficEntry> entries = new ArrayList<>();
    private List<DailyTrafficRecord> packages = new ArrayList<>();
    private List<UsageItem> rows = new ArrayList<>();
    private boolean wifiEnabled = true;
    private boolean dataEnabled = true;
    /**
     * Source the chart series is derived from; only setDataSource replaces it.
     */
    private BarData dataSource = new BarData();
    /**
     * Last derived chart data. rebuildRows hands it to the new chart row, so the toggles refresh
     * it before rebuilding.
     */
    private BarData chartData = new BarData();
    private UsageItem chartEntry;
    private UsageItem summaryEntry;
    private UsageItem startEntry;
    /**
     * Kept outside rangeEntry so that a rebuild recreates the sum row with the last values passed
     * to setRange.
     */
    private long totalSum = 0;
    private long mobileSum = 0;
    private UsageItem rangeEntry;

    public ChartDataModel(Context context, UsageAdapter adapter, int type) {
        this.context = context;
        this.type = type;

        this.adapter = adapter;

        // Builds the four header rows at once. setStartTime, setRange and setDataSource
        // dereference those items and would throw a NullPointerException without this call. At
        // this point startTime, totalSum and mobileSum are still zero.
        rebuildRows();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Updates the start, sum and time rows in place instead of rebuilding, so the content rows and
     * their order stay untouched.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        startEntry.durationValue = startTime;
        rangeEntry.durationValue = startTime;
        summaryEntry.durationValue = startTime;
        adapter.notifyDataSetChanged();
    }

    public List<UsageItem> getRows() {
        return rows;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        // The flag is stored first so that buildChartData sees the new combination. A
        // NullPointerException anywhere in this sequence is logged to Crashlytics and not
        // rethrown.
        try {
            this.wifiEnabled = wifiEnabled;
            com.github.mikephil.charting.interfaces.datasets.IBarDataSet selectedDataSet = buildChartData();
            this.chartData = new BarData(selectedDataSet);
            rebuildRows();
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }
    }

    public boolean isDataEnabled() {
        return dataEnabled;
    }

    /**
     * Same sequence as setWifiEnabled, for the mobile-data toggle.
     */
    public void setDataEnabled(boolean dataEnabled) {
        try {
            this.dataEnabled = dataEnabled;
            com.github.mikephil.charting.interfaces.datasets.IBarDataSet selectedDataSet = buildChartData();
            this.chartData = new BarData(selectedDataSet);
            rebuildRows();
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }
    }

    public int getType() {
        return type;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A new source resets both toggles to enabled, so the chart always starts from the combined
     * series. The current chart row receives the new data directly rather than through a rebuild.
     */
    public void setDataSource(BarData source) {
        this.dataSource = source;
        dataEnabled = true;
        wifiEnabled = true;
        com.github.mikephil.charting.interfaces.datasets.IBarDataSet selectedDataSet = buildChartData();
        this.chartData = new BarData(selectedDataSet);
        chartEntry.chartData = this.chartData;
        adapter.requestChartUpdate();
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses the series by toggle state. Both on uses the traffic label, only data uses the data
     * label, and only Wi-Fi uses the Wi-Fi label. With both off, it returns a BarDataSet built from an
     * empty list.
     */
    public com.github.mikephil.charting.interfaces.datasets.IBarDataSet buildChartData() {
        return dataEnabled && wifiEnabled
                ? dataSource.getDataSetByLabel(context.getString(R.string.traffic), false)
                : dataEnabled
                ? dataSource.getDataSetByLabel(context.getString(R.string.data), false)
                : wifiEnabled
                ? dataSource.getDataSetByLabel(context.getString(R.string.wifi), false)
                : new BarDataSet(Collections.EMPTY_LIST, "");
    }

    /**
     * Throws IndexOutOfBoundsException when no entries have been set.
     */
    public AppTrafficEntry getFirstEntry() {
        return this.entries.get(0);
    }

    /**
     * Uses List.indexOf, so matching follows DailyTrafficRecord.equals; returns -1 when the record
     * is absent.
     */
    public int getPeriodIndex(DailyTrafficRecord record) {
        return this.packages.indexOf(record);
    }

    public void setRange(long totalSum, long mobileSum) {
        rangeEntry.allTotal = totalSum;
        this.totalSum = totalSum;
        rangeEntry.mobileTotal = mobileSum;
        this.mobileSum = mobileSum;
        // Only the row identified by rangeEntry.type is refreshed, not the whole list.
        adapter.notifyItemChanged(rangeEntry.type);
    }

    public void setEntries(List<AppTrafficEntry> entries) {
        // Copies the references into the owned list, so later structural changes to the caller's
        // list do not affect the rows.
        this.entries.clear();
        this.entries.addAll(entries);
        rebuildRows();
    }

    public void setPackages(List<DailyTrafficRecord> packages) {
        this.packages.clear();
        this.packages.addAll(packages);
        rebuildRows();
    }

    /**
     * Rows are rebuilt from scratch. Headers get fixed ids 0 to 3 and content rows get ids from 4
     * upward. All four header items are new objects after each call.
     */
    private void rebuildRows() {
        this.rows.clear();
        this.startEntry = UsageItem.ofPicker(0, startTime);
        rows.add(startEntry);

        chartEntry = UsageItem.ofChart(1, chartData);
        rows.add(chartEntry);

        rangeEntry = UsageItem.ofSum(2, totalSum, mobileSum);
        rows.add(rangeEntry);

        summaryEntry = UsageItem.ofTime(3, startTime);
        rows.add(summaryEntry);

        if (mode == MODE_SUMMARY) {

            // Traffic type: 2 = data and Wi-Fi, 0 = data only, 1 = Wi-Fi only
            for (int i = 0; i< entries.size(); i++) {
                AppTrafficEntry entry = entries.get(i);
                // When both toggles are off, no branch runs, so each entry keeps the traffic type
                // it had before.
                if (dataEnabled && wifiEnabled) {
                    entry.setTrafficType(2);
                } else if (dataEnabled) {
                    entry.setTrafficType(0);
                } else if (wifiEnabled) {
                    entry.setTrafficType(1);
                }
            }
            // Sorts the owned list in place with AppTrafficEntry's natural ordering, after the
            // types have been updated.
            Collections.sort(entries);

            // Entries with zero traffic bytes are skipped, but ids stay contiguous. For example,
            // with three entries where the second has zero bytes, the rows get ids 4 and 5.
            int i = 4;
            for (AppTrafficEntry entry : entries) {
                if (entry.getTotalBytes() > 0) {
                    UsageItem item = UsageItem.ofApp(i++, entry);
                    rows.add(item);
                }
            }
        } else {
            // Every package record becomes a row, with no filter on zero values.
            int i = 4;
            for (DailyTrafficRecord record : packages) {
                UsageItem item = UsageItem.ofDaily(i++, record);
                rows.add(item);
            }
        }

        // One full-list notification per rebuild, in both modes.
        adapter.notifyDataSetChanged();
    }


}
