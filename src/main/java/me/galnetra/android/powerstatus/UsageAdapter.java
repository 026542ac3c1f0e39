/*
 * Renders one scrolling list of traffic-statistics rows, where each row's kind comes from
 * UsageItem.viewType: 0 app, 1 period, 2 picker button, 3 mobile/wifi sum, 4 bar chart, 5 title
 * time. All rows are read from the ChartDataModel that the constructor builds and hands this
 * adapter to. The adapter reads that model's rows and chart type, and its clicks flip the model's
 * data and wifi flags. The chart row is redrawn only while chartNeedsUpdate is set:
 * requestChartUpdate sets it and binding the chart clears it, so whoever changes chart data must
 * request an update before the list rebinds. Taps on the picker button are passed to the
 * fragment's showDatePicker.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;

/**
 * Also serves as the click listener for the picker button and the two sum containers, telling them
 * apart by view id in onClick.
 */
public class UsageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    final private Activity activity;
    private final StatisticsPageView listener;
    private ChartDataModel dataModel;
    /**
     * Starts true so the first bind draws the chart; cleared after drawing so rebinds caused by
     * scrolling do not reload the chart with the same data.
     */
    private boolean chartNeedsUpdate = true;
    /**
     * Twelve two-hour labels indexed by the x value of a 12-entry day chart, e.g. x = 3 shows
     * "6-8".
     */
    private List<String> hourLabels = new ArrayList<String>() {
        {
            add("0-2");
            add("2-4");
            add("4-6");
            add("6-8");
            add("8-10");
            add("10-12");
            add("12-14");
            add("14-16");
            add("16-18");
            add("18-20");
            add("20-22");
            add("22-24");
        }
    };

    /**
     * The chart type is read once here and passed to the model, and the adapter always asks the
     * model for it afterwards, so the fragment and the adapter share one source for it.
     */
    public UsageAdapter(StatisticsPageView fragment) {
        this.listener = fragment;
        this.activity = fragment.getActivity();
        // The model receives this adapter, so it can reach the adapter after its data changes.
        dataModel = new ChartDataModel(activity, this, fragment.getMode());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_page_app_usage, parent, false);
                holder = new AppUsageViewHolder(view);
                return holder;
            case 1:
                view = inflater.inflate(R.layout.item_page_daily_usage, parent, false);
                holder = new DailyUsageViewHolder(view);
                return holder;
            case 2:
                view = inflater.inflate(R.layout.item_page_picker, parent, false);
                holder = new PickerViewHolder(view);
                return holder;
            case 3:
                view = inflater.inflate(R.layout.item_page_sum, parent, false);
                holder = new SumViewHolder(view);
                return holder;
            case 4:
                view = inflater.inflate(R.layout.item_page_chart, parent, false);
                setupChart((BarChart) view);
                holder = new ChartViewHolder(view);
                return holder;
            case 5:
                view = inflater.inflate(R.layout.item_page_time, parent, false);
                holder = new TimeViewHolder(view);
                return holder;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                AppUsageViewHolder appUsageViewHolder = (AppUsageViewHolder) holder;
                AppTrafficEntry entry = dataModel.getRows().get(position).appTraffic;
                appUsageViewHolder.appIcon.setImageDrawable(entry.icon);
                appUsageViewHolder.appName.setText(entry.appName);
                appUsageViewHolder.appTraffic.setText(AppUtils.formatBytes(entry.getTotalBytes()));
                // A row whose package name is empty ignores taps; otherwise the tap opens that
                // package's details screen.
                appUsageViewHolder.itemView.setOnClickListener((view) -> {
                    if (!TextUtils.isEmpty(entry.packageName)) {
                        AppUtils.openAppDetailsForPackage(view.getContext(), entry.packageName);
                    }
                });

                // Bars are scaled against the model's first entry, whose total counts as 100%.
                // Example with type 2: header total 1000, entry mobile 200 and total 500 gives
                // primary 20 and secondary 50, so mobile shows as the primary bar and the wifi
                // remainder extends it as the secondary bar.
                AppTrafficEntry headerEntry = dataModel.getFirstEntry();
                long total = headerEntry.getTotalBytes();
                int headerType = headerEntry.getType();
                // 2: mobile and wifi, 0: mobile only, 1: wifi only
                if (headerType == 2) {
                    appUsageViewHolder.appProgress.setProgress((int) (entry.mobileBytes * 100.0f / total));
                    appUsageViewHolder.appProgress.setSecondaryProgress((int) (entry.getTotalBytes() * 100.0f / total));
                } else if (headerType == 0) {
                    appUsageViewHolder.appProgress.setProgress((int) (entry.getTotalBytes() * 100.0f / total));
                    appUsageViewHolder.appProgress.setSecondaryProgress(0);
                } else if (headerType == 1) {
                    appUsageViewHolder.appProgress.setProgress(0);
                    appUsageViewHolder.appProgress.setSecondaryProgress((int) (entry.getTotalBytes() * 100.0f / total));
                }
                break;

            case 1:
                DailyUsageViewHolder dailyViewHolder = (DailyUsageViewHolder) holder;
                // The label in the time column comes from the model's period index for this
                // summary, even when the summary is null.
                DailyTrafficRecord summary = dataModel.getRows().get(position).dailyTraffic;
                dailyViewHolder.colTime.setText(formatPeriodLabel(dataModel.getPeriodIndex(summary)));

                // A period with no summary shows zero bytes in all three columns.
                if (summary == null) {
                    dailyViewHolder.colMobile.setText(AppUtils.formatBytes(0));
                    dailyViewHolder.colWifi.setText(AppUtils.formatBytes(0));
                    dailyViewHolder.colTotal.setText(AppUtils.formatBytes(0));
                    break;
                }

                // the total never shows less than the mobile part
                if (summary.getMobileBytes() > summary.getTotalBytes()) {
                    // This writes into the model's own record, so the raised total persists
                    // for later binds.
                    summary.setTotalBytes(summary.getMobileBytes());
                }

                dailyViewHolder.colMobile.setText(AppUtils.formatBytes(summary.getMobileBytes()));
                // The wifi column is derived as total minus mobile, and the clamp above keeps it
                // at zero or more: mobile 300 and total 200 become total 300 and wifi 0.
                dailyViewHolder.colWifi.setText(AppUtils.formatBytes(summary.getTotalBytes() - summary.getMobileBytes()));
                dailyViewHolder.colTotal.setText(AppUtils.formatBytes(summary.getTotalBytes()));
                break;

            case 2:
                PickerViewHolder pickerViewHolder = (PickerViewHolder) holder;
                long selectValue = dataModel.getRows().get(position).durationValue;
                switch (dataModel.getType()) {
                    case 0:
                        pickerViewHolder.selector.setText(AppUtils.formatDate(selectValue));
                        break;

                    case 1:
                        pickerViewHolder.selector.setText(AppUtils.formatMonthYear(activity, selectValue));
                        break;

                    case 2:
                        pickerViewHolder.selector.setText(AppUtils.formatYear(activity, selectValue));
                        break;
                }
                // A value of 0 hides the button but keeps its space, because INVISIBLE still lays
                // the view out; the text has already been set.
                if (selectValue == 0) {
                    pickerViewHolder.selector.setVisibility(View.INVISIBLE);
                } else {
                    pickerViewHolder.selector.setVisibility(View.VISIBLE);
                }
                // The button's id is R.id.selector, which onClick routes to the fragment's picker.
                pickerViewHolder.selector.setOnClickListener(this);
                break;

            case 3:
                SumViewHolder sumViewHolder = (SumViewHolder) holder;
                long mobileTotal = dataModel.getRows().get(position).mobileTotal;
                long sumTotal = dataModel.getRows().get(position).allTotal;
                // The total is clamped to at least the mobile amount so the wifi figure cannot go
                // negative. For example, all 50 and mobile 80 shows all 80 and wifi 0. Unlike the
                // period row, the UsageItem itself is not changed.
                sumTotal = sumTotal > mobileTotal ? sumTotal : mobileTotal;
                sumViewHolder.mobileTotal.setText(AppUtils.formatBytes(mobileTotal));
                sumViewHolder.allTotal.setText(AppUtils.formatBytes(sumTotal));
                sumViewHolder.wifiTotal.setText(AppUtils.formatBytes(sumTotal - mobileTotal));

                // Each container's colour reflects the model's flag: the divider colour when that
                // network is switched off, its line colour when it is on.
                if (!dataModel.isWifiEnabled()) {
                    sumViewHolder.wifiContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.dividerLine));
                } else {
                    sumViewHolder.wifiContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.wifiLine));
                }
                if (!dataModel.isDataEnabled()) {
                    sumViewHolder.mobileContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.dividerLine));
                } else {
                    sumViewHolder.mobileContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.mobileLine));
                }
                // These containers carry the ids R.id.mobile and R.id.wifi, which is what onClick
                // switches on.
                sumViewHolder.mobileContainer.setOnClickListener(this);
                sumViewHolder.wifiContainer.setOnClickListener(this);
                break;

            case 4:
                // When no update was requested, the chart keeps the data it already shows.
                if (chartNeedsUpdate) {
                    ChartViewHolder chartViewHolder = (ChartViewHolder) holder;
                    com.github.mikephil.charting.data.BarData chartData = dataModel.getRows().get(position).chartData;
                    // Only day charts (type 0) with at least one data set get their x axis
                    // reconfigured here. When the first data set's entry count is 12, the axis gets
                    // hourLabels; otherwise the formatter is set back to null.
                    if (dataModel.getType() == 0
                            && chartData.getDataSets().size() > 0) {
                        if (chartData.getDataSets().get(0).getEntryCount() == 12) {
                            chartViewHolder.chart.getXAxis().setLabelCount(12);
                            chartViewHolder.chart.getXAxis().setLabelRotationAngle(-45.0f);
                            chartViewHolder.chart.getXAxis().setAxisMaximum(11.0f);
                            chartViewHolder.chart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                                @Override
                                public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                                    // The x value is truncated to an int and used as an index into
                                    // hourLabels, so the values shown must lie in 0..11.
                                    return hourLabels.get((int) value);
                                }
                            });
                        } else {
                            chartViewHolder.chart.getXAxis().setLabelCount(12);
                            chartViewHolder.chart.getXAxis().setAxisMaximum(23.0f);
                            chartViewHolder.chart.getXAxis().setValueFormatter(null);
                        }
                    }

                    chartViewHolder.chart.setData(chartData);
                    chartViewHolder.chart.invalidate();
                    // The flag is cleared only after the data has been set and the chart
                    // invalidated.
                    chartNeedsUpdate = false;
                }
                break;

            case 5:
                TimeViewHolder timeViewHolder = (TimeViewHolder) holder;
                long time = dataModel.getRows().get(position).durationValue;
                switch (dataModel.getType()) {
                    case 0:
                        timeViewHolder.titleTime.setText(AppUtils.formatDate(time));
                        break;

                    case 1:
                        timeViewHolder.titleTime.setText(AppUtils.formatMonthYear(activity, time));
                        break;

                    case 2:
                        timeViewHolder.titleTime.setText(AppUtils.formatYear(activity, time));
                        break;
                }
                if (time == 0) {
                    timeViewHolder.titleTime.setVisibility(View.INVISIBLE);
                } else {
                    timeViewHolder.titleTime.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Row count and view types both come from the model's row list, matching what
        // onBindViewHolder reads.
        return dataModel.getRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        UsageItem item = dataModel.getRows().get(position);
        return item.viewType;
    }

    public ChartDataModel getDataModel() {
        return dataModel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile:
                requestChartUpdate();
                dataModel.setDataEnabled(!dataModel.isDataEnabled());
                break;

            case R.id.wifi:
                requestChartUpdate();
                dataModel.setWifiEnabled(!dataModel.isWifiEnabled());
                break;

            case R.id.selector:
                listener.showDatePicker();
                break;
        }
    }

    /**
     * Turns off pinch zoom, double-tap zoom and tap or drag highlighting, removes the description
     * and grid background, and uses the primary colour as the background. Then it sets left-axis
     * labels as byte sizes and x-axis settings that depend on the model's chart type.
     */
    private void setupChart(BarChart chart) {
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDescription(null);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setTextColor(Color.WHITE);
        chart.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.removeAllLimitLines();
        axisLeft.enableGridDashedLine(10f, 10f, 0f);
        axisLeft.setDrawZeroLine(false);
        axisLeft.setTextColor(Color.WHITE);
        axisLeft.setTextSize(9f);
        // Axis values are truncated to long and passed to formatBytes, so the left axis reads as
        // byte sizes.
        axisLeft.setValueFormatter((value, axis) -> AppUtils.formatBytes((long) value));
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisMinimum(0f);
        switch (dataModel.getType()) {
            case 0:
                xAxis.setAxisMaximum(23f);
                break;

            case 1:
                // For week charts, x value 0 gets an empty label and other values show as whole
                // numbers, e.g. 3.6 becomes "3".
                xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                        if (value == 0f) {
                            return "";
                        }
                        return String.valueOf((int) value);
                    }
                });
                xAxis.setAxisMinimum(0f);
                break;

            case 2:
                xAxis.setAxisMinimum(0f);
                // Month charts use the same labels as week charts: 0 is blank and other values are
                // truncated to an int.
                xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                        if (value == 0f) {
                            return "";
                        }
                        return String.valueOf((int) value);
                    }
                });
                xAxis.setAxisMaximum(12f);
                break;
        }
        axisLeft.setDrawLimitLinesBehindData(true);

        ViewPortHandler handler = chart.getViewPortHandler();
        handler.setMinimumScaleX(1.0f);
        handler.setMaximumScaleX(2.0f);
    }

    /**
     * Builds the text for a period row's time column from the model's chart type. Type 2 takes a
     * month name from the default locale's DateFormatSymbols (index 0 is the first month). Type 1
     * puts index + 1 into date_duration, so index 0 shows 1. Type 0 puts index and index + 1 into
     * hour_duration. Any other type yields an empty string.
     */
    private String formatPeriodLabel(int index) {
        String label = "";
        switch (dataModel.getType()) {
            case 2:
                label = new DateFormatSymbols().getMonths()[index];
                break;

            case 1:
                label = String.format(activity.getString(R.string.date_duration), index + 1);
                break;

            case 0:
                label = String.format(activity.getString(R.string.hour_duration),
                        index, index + 1);
                break;

        }
        return label;
    }

    /**
     * Public so code outside the adapter can force the chart row to reload its data on its next
     * bind.
     */
    public void requestChartUpdate() {
        chartNeedsUpdate = true;
    }

    /**
     * One list row. viewType decides which fields onBindViewHolder reads; the factory methods set
     * it to match onCreateViewHolder: app 0, daily 1, picker 2, sum 3, chart 4, time 5. type is
     * stored on every item but is not read in this adapter.
     */
    public static class UsageItem {
        public int type;
        public int viewType;
        public com.github.mikephil.charting.data.BarData chartData;
        public AppTrafficEntry appTraffic;
        public DailyTrafficRecord dailyTraffic;
        public long durationValue;
        public long allTotal;
        public long mobileTotal;

        public static UsageItem ofChart (int type, com.github.mikephil.charting.data.BarData chartData) {
            UsageItem item = new UsageItem();
            item.type = type;
            item.viewType = 4;
            item.chartData = chartData;
            return item;
        }

        public static UsageItem ofApp (int type, AppTrafficEntry appTraffic) {
            UsageItem usageItem = new UsageItem();
            usageItem.type = type;
            usageItem.viewType = 0;
            usageItem.appTraffic = appTraffic;
            return usageItem;
        }
        public static UsageItem ofDaily(int type, DailyTrafficRecord dailyTraffic) {
            UsageItem usageItem = new UsageItem();
            usageItem.type = type;
            usageItem.viewType = 1;
            usageItem.dailyTraffic = dailyTraffic;
            return usageItem;
        }

        /**
         * Picker and time rows share durationValue, and a value of 0 hides their text when bound.
         */
        public static UsageItem ofPicker(int type, long time) {
            UsageItem usageItem = new UsageItem();
            usageItem.type = type;
            usageItem.viewType = 2;
            usageItem.durationValue = time;
            return usageItem;
        }

        public static UsageItem ofTime(int type, long time) {
            UsageItem usageItem = new UsageItem();
            usageItem.type = type;
            usageItem.viewType = 5;
            usageItem.durationValue = time;
            return usageItem;
        }

        /**
         * Arguments come as all then mobile, the opposite of the field order below.
         */
        public static UsageItem ofSum(int type, long all, long mobile) {
            UsageItem usageItem = new UsageItem();
            usageItem.type = type;
            usageItem.viewType = 3;
            usageItem.mobileTotal = mobile;
            usageItem.allTotal = all;
            return usageItem;
        }
    }

    /**
     * The chart view is looked up once by id; setupChart has already configured the root BarChart
     * in onCreateViewHolder.
     */
    public static class ChartViewHolder extends RecyclerView.ViewHolder {
        BarChart chart;

        public ChartViewHolder(View itemView) {
            super(itemView);
            chart = itemView.findViewById(R.id.chart);
        }
    }

    /**
     * The container ids R.id.mobile and R.id.wifi also serve as click ids in onClick.
     */
    public static class SumViewHolder extends RecyclerView.ViewHolder {
        ViewGroup wifiContainer;
        TextView mobileTotal;
        TextView wifiTotal;
        TextView allTotal;
        ViewGroup mobileContainer;

        public SumViewHolder(View itemView) {
            super(itemView);
            mobileContainer = itemView.findViewById(R.id.mobile);
            wifiContainer = itemView.findViewById(R.id.wifi);
            mobileTotal = itemView.findViewById(R.id.mobileTotal);
            wifiTotal = itemView.findViewById(R.id.wifiTotal);
            allTotal = itemView.findViewById(R.id.allTotal);
        }
    }


    /**
     * Its id R.id.selector is the one onClick routes to showDatePicker.
     */
    public static class PickerViewHolder extends RecyclerView.ViewHolder {
        Button selector;

        public PickerViewHolder(View itemView) {
            super(itemView);
            selector = itemView.findViewById(R.id.selector);
        }
    }

    /**
     * Holds the views for one app row: icon, name, byte total and the scaled progress bar.
     */
    public static class AppUsageViewHolder extends RecyclerView.ViewHolder {

        TextView appName;
        ImageView appIcon;
        TextView appTraffic;
        ProgressBar appProgress;

        public AppUsageViewHolder(View itemView) {
            super(itemView);
            appName = itemView.findViewById(R.id.appName);
            appIcon = itemView.findViewById(R.id.appIcon);
            appTraffic = itemView.findViewById(R.id.appTraffic);
            appProgress = itemView.findViewById(R.id.appProgress);
        }

    }

    /**
     * Four columns of a period row: time label, mobile, wifi and total.
     */
    public static class DailyUsageViewHolder extends RecyclerView.ViewHolder {
        TextView colTime;
        TextView colMobile;
        TextView colWifi;
        TextView colTotal;

        public DailyUsageViewHolder(View itemView) {
            super(itemView);
            colTime = itemView.findViewById(R.id.colTime);
            colMobile = itemView.findViewById(R.id.colMobile);
            colWifi = itemView.findViewById(R.id.colWifi);
            colTotal = itemView.findViewById(R.id.colTotal);
        }
    }

    /**
     * Holds the title text of a time row, which is hidden when its value is 0.
     */
    public static class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView titleTime;

        public TimeViewHolder(View itemView) {
            super(itemView);
            titleTime = itemView.findViewById(R.id.titleTime);
        }
    }

}
