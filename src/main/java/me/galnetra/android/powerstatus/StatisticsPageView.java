/*
 * A page view that shows traffic statistics in a RecyclerView backed by UsageAdapter. It forwards
 * data pushed by its StatisticsPageFragment host into the adapter's ChartDataModel. The model is only
 * obtained in onViewCreated, so every forwarding method must run after the view exists. The mode,
 * fixed at construction, decides both which picker the selector opens and which host loader
 * handles the chosen date. The page also toggles two permission warnings whose clicks open system
 * settings screens.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarData;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;

public class StatisticsPageView extends PageView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private StatisticsPageFragment host;
    private ChartDataModel model;
    private UsageAdapter adapter;
    private LinearLayoutManager layoutManager;

    RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView permissionWarning;
    private TextView phonePermissionWarning;
    /**
     * Fixed at construction and read by both showDatePicker and the date callback.
     */
    private int mode;

    @Override
    public BaseFragment getFragment() {
        return getHost();
    }

    /**
     * The fragment must be a StatisticsPageFragment; the cast throws ClassCastException otherwise.
     */
    public StatisticsPageView(BaseFragment fragment, LayoutInflater inflater, ViewGroup container,int mode) {
        super(fragment, inflater, container);
        this.host = (StatisticsPageFragment) fragment;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Like the other forwarding methods, this throws a NullPointerException if called before
     * onViewCreated, because model is only assigned there.
     */
    public void setDataSource(BarData logSource) {
        this.model.setDataSource(logSource);
    }

    /**
     * Passes both values to the model in the same order they arrive.
     */
    public void setRange(long totalSum, long mobileSum) {
        this.model.setRange(totalSum, mobileSum);
    }

    public void setStartTime(long startTime) {
        this.model.setStartTime(startTime);
    }

    /**
     * Mode is set first because setPackages triggers the rebuild that reads it.
     */
    public void showPackages(List<DailyTrafficRecord> packages) {
        this.model.setMode(ChartDataModel.MODE_PACKAGE);
        this.model.setPackages(packages);
    }

    /**
     * Same ordering as showPackages, switching the model to summary rows.
     */
    public void showEntries(List<AppTrafficEntry> data) {
        this.model.setMode(ChartDataModel.MODE_SUMMARY);
        this.model.setEntries(data);
    }

    @Override
    public void onClick(View v) {
        // Only the selector view is handled; clicks from any other id are ignored.
        switch (v.getId()) {

            case R.id.selector:
                showDatePicker();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year,month,day);

        // Mode: 0 = day, 1 = month, 2 = year
        switch (this.mode) {
            case 0:
                getHost().loadDay(cal.getTimeInMillis());
                break;
            case 1:
                getHost().loadMonth(year, month);
                break;
            case 2:
                getHost().loadYear(year);
                break;
        }
    }

    public StatisticsPageFragment getHost() {
        return this.host;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // The spinner is stopped as soon as host.refresh() returns, not when any later loading
        // finishes.
        refreshLayout.setOnRefreshListener(()-> {
            this.host.refresh();
            this.refreshLayout.setRefreshing(false);
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter is constructed with this page and owns the model. Taking model from the
        // adapter keeps both pointing at the same instance.
        adapter = new UsageAdapter(this);
        layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        model = adapter.getDataModel();

        permissionWarning = (TextView) view.findViewById(R.id.permission_warning);
        phonePermissionWarning = (TextView) view.findViewById(R.id.phone_permission_warning);
        // The usage-access warning opens the usage-access settings; the phone warning opens this
        // app's details screen.
        permissionWarning.setOnClickListener((v)->{
            AppUtils.openUsageAccessSettings(getActivity());
        });
        phonePermissionWarning.setOnClickListener((v)->{
            AppUtils.openAppDetails(getActivity());
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_statistics;
    }

    public void showDatePicker() {
        // Dispatches on mode to a picker seeded from the model's start time; an unknown mode shows
        // nothing.
        switch (this.mode) {
            case 0:
                showDayPicker();
                break;
            case 1:
                showMonthYearPicker();
                break;
            case 2:
                showMonthPicker();
                break;
        }
    }

    /**
     * Each show method displays one warning and hides the other, but each hide method affects only
     * its own view.
     */
    public void showPermissionWarning() {
        permissionWarning.setVisibility(View.VISIBLE);
        phonePermissionWarning.setVisibility(View.GONE);
    }

    public void showPhoneWarning() {
        phonePermissionWarning.setVisibility(View.VISIBLE);
        permissionWarning.setVisibility(View.GONE);
    }

    public void hidePermissionWarning() {
        permissionWarning.setVisibility(View.GONE);
    }

    public void hidePhoneWarning() {
        phonePermissionWarning.setVisibility(View.GONE);
    }

    // Date picker related
    private void showMonthYearPicker() {
        // Set calendar with existing info
        Calendar cal = Calendar.getInstance();
        // The year and month of the current start time preselect the dialog.
        cal.setTimeInMillis(model.getStartTime());

        MonthYearPickerDialog dpd = new MonthYearPickerDialog();
        dpd.setOnDateSetListener(this);
        dpd.setYear(cal.get(Calendar.YEAR));
        dpd.setMonth(cal.get(Calendar.MONTH));
        dpd.show(getHost().getFragmentManager(),"MonthYearPickerDialog");
    }

    private void showMonthPicker() {
        // Set calendar with existing info
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(model.getStartTime());

        MonthYearPickerDialog dpd = new MonthYearPickerDialog();
        dpd.setOnDateSetListener(this);
        // Only the year is preselected for this picker.
        dpd.setYear(cal.get(Calendar.YEAR));
        dpd.hideMonth(true);
        dpd.show(getHost().getFragmentManager(),"MonthYearPickerDialog");
    }

    private void showDayPicker() {
        // Set calendar with existing info
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(model.getStartTime());

        // Preselects the year, month and day of the current start time. The dialog is shown on the
        // activity's framework fragment manager, not through the host.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE)
        );

        dpd.vibrate(false);
        dpd.show(getActivity().getFragmentManager(),"Datepickerdialog");
    }

    /**
     * Only asks the adapter to redraw the chart; rows are not rebuilt.
     */
    public void refreshChart() {
        adapter.requestChartUpdate();
    }
}
