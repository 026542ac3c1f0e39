/*
 * Loads mobile and Wi-Fi traffic totals for one day, month or year and turns them into bar chart
 * data for the presenter it creates, a StatisticsPageView. refresh picks the period from
 * statisticsType, and each load method builds an Rx stream that reads records either from the
 * DBFlow table or, when the system API preference is on and phone-state access is granted, from
 * UsageStatsFetcher snapshots. The stream then pushes summary totals and records to the presenter,
 * builds three chart data sets with buildChartData, and hands the result back to the presenter.
 * Lifecycle callbacks and visibility changes decide when refresh runs, and every subscription is
 * added to the shared disposables so teardown cancels it. A separate path, loadAppUsage, asks for
 * usage-stats access or loads per-app entries, and may switch the system API preference on by
 * itself.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.formatter.IValueFormatter;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;
import me.galnetra.android.powerstatus.data.DailyUsage2Properties;

/**
 * The class is its own value formatter for chart labels (the getFormattedValue method) and listens for
 * preference changes so that a change of data source forces a reload.
 */
public class StatisticsPageFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, IValueFormatter {

    /**
     * Equal to 3,600,000 ms; the hourly system API query steps through the day in multiples of two
     * of these.
     */
    private static long hourMillis = TimeUnit.HOURS.toMillis(1);

    /**
     * Created in onActivityCreated, so any load that queries the system API depends on it having run first.
     */
    private UsageStatsFetcher statisticsLoader;

    public static final String KEY_STATISTICS_TYPE = "KEY_STATISTICS_TYPE";

    private Handler handler;

    /**
     * The presenter is always a StatisticsPageView, which is why later code can cast presenter to
     * that type without a check.
     */
    @Override
    public PageView createPresenter(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return newPresenter(inflater, parent, savedInstanceState);
    }

    /**
     * The chosen period travels in the arguments bundle and is read back in onCreate, so it
     * survives the fragment being recreated from its arguments.
     */
    public static StatisticsPageFragment newInstance(int statisticsType) {
        Bundle args = new Bundle();
        args.putInt(KEY_STATISTICS_TYPE, statisticsType);
        StatisticsPageFragment fragment = new StatisticsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores statisticsType from the arguments, defaulting to 0 (day), and creates the Handler
     * that loadAppUsage later uses to post work back to this thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.statisticsType = getArguments().getInt(KEY_STATISTICS_TYPE, 0);
        handler = new Handler();
    }

    /**
     * 0: day
     * 1: month
     * 2: year
     */
    private int statisticsType = 0;

    /**
     * Passes statisticsType to the presenter, so onCreate must have set the field before the
     * presenter is created.
     */
    public StatisticsPageView newPresenter(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        return new StatisticsPageView(this, inflater, parent, statisticsType);
    }

    /**
     * Teardown: disposing the shared container cancels every pending load stream, and
     * unregistering the listener stops preference changes from setting needRefresh afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a load finishing after teardown would still call into the presenter and
        // set dataLoaded.
        this.disposables.dispose();
        try {
            PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {

        }
    }

    /**
     * Creates the fetcher, runs the first refresh if the page is already visible, then starts
     * listening for preference changes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        statisticsLoader = new UsageStatsFetcher(getContext());
        if(visible){
            refresh();
        }
        try {
            PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {

        }
    }

    /**
     * On resume, reloads only when the page is visible and either a reload was flagged or the last
     * refresh started more than 30,000 ms ago; for example, a refresh at 10:00:00 followed by a
     * resume at 10:00:20 does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        if(visible && (needRefresh || (now - lastRefreshTime) > 30000)){
            refresh();
        }
    }

    /**
     * Stamped at the start of every refresh, even one that stops for the permission dialog, so the
     * 30-second rule in onResume counts from that attempt.
     */
    private long lastRefreshTime;

    /**
     * Mirrors the visibility flag from setUserVisibleHint; refresh is only started from
     * onActivityCreated and onResume while this is true.
     */
    private boolean visible;

    /**
     * Set by each load's subscriber after chart data arrives; setUserVisibleHint reloads on becoming
     * visible while this is still false.
     */
    private boolean dataLoaded;

    /**
     * Set once per-app entries have been shown by loadAppUsage.
     */
    private boolean appUsageLoaded;

    /**
     * Raised when the system API preference changes and cleared by refresh once it gets past the
     * permission check.
     */
    private boolean needRefresh;

    /**
     * Called when the visibility of the page changes; the flag is stored before the activity check
     * so it is correct even while detached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visible = isVisibleToUser;
        // With no activity attached there is no context for permission checks or preferences, so
        // nothing else runs.
        if(getActivity() == null){
            return;
        }
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}) && !appUsageLoaded) {
        }
        // Becoming visible loads data only the first time or after a data source change, not on
        // every page switch.
        if(visible && (!dataLoaded || needRefresh)){
            refresh();
        }
    }

    /**
     * Resets the chart, stamps the refresh time, and stops early when the permission dialog is
     * shown; otherwise starts the load for the current day, month or year.
     */
    public void refresh() {
        ((StatisticsPageView) presenter).refreshChart();
        lastRefreshTime = System.currentTimeMillis();
        // Returning here leaves needRefresh set, so a flagged reload is retried on the next
        // visibility change or resume.
        if (needsPermission()) {
            return;
        }
        needRefresh = false;
        // A statisticsType outside 0 to 2 matches no case and loads nothing.
        switch (statisticsType) {
            case 0:
                long dayStart = AppUtils.getDayStartMillis();
                loadDay(dayStart);
                break;
            case 1:
                Calendar calendar = Calendar.getInstance();
                loadMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                break;
            case 2:
                loadYear(Calendar.getInstance().get(Calendar.YEAR));
                break;
        }
    }

    /**
     * True only on Android M or later, when READ_PHONE_STATE is not granted and the
     * first-permission flag is still set; in that case the dialog is shown as a side effect. The
     * dialog's confirm button clears that flag, so each later call returns false.
     */
    private boolean needsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !permissions.dispatcher.PermissionUtils.hasSelfPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE})
                && AppPreferences.isFirstPermission(getActivity())) {
            showPermissionDialog();
            return true;
        }
        return false;
    }

    /**
     * Loads the hourly chart for the day starting at dayStart, then on M or later requests traffic
     * permission for the whole day range.
     */
    public void loadDay(final long dayStart) {
        loadHourStats(dayStart);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Pair<Long, Long> range = getTimeRange(dayStart, statisticsType);
            PermissionHelper.requestTrafficPermission(this, range.first, range.second, statisticsType);
        }
    }

    /**
     * Month numbers follow Calendar, so 0 is January; the range passed on is the first of that
     * month through the number of days in it.
     */
    public void loadMonth(int year, int month) {
        loadMonthStats(year, month);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needsPermission();
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes every field first, so the time becomes midnight on the first of the
            // month rather than keeping the current time of day.
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            final Pair<Long, Long> range = getTimeRange(calendar.getTimeInMillis(), statisticsType);
            PermissionHelper.requestTrafficPermission(this, range.first, range.second, statisticsType);
        }
    }

    /**
     * Loads monthly totals for the year, then on M or later requests traffic permission covering 1
     * January through the days in that year.
     */
    public void loadYear(int year) {
        loadYearStats(year);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needsPermission();
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, Calendar.JANUARY, 1);
            final Pair<Long, Long> range = getTimeRange(calendar.getTimeInMillis(), statisticsType);
            PermissionHelper.requestTrafficPermission(this, range.first, range.second, statisticsType);
        }
    }

    /**
     * Only the system API preference matters here: switching it changes where records come from,
     * so the next visible refresh or resume must reload.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(TextUtils.equals(key, getString(R.string.preference_use_system_api))){
            needRefresh = true;
        }
    }

    /**
     * Returns the start and end of the period containing startTime as a pair; the end is the start
     * plus a whole number of days.
     */
    private Pair<Long, Long> getTimeRange(long startTime, int statisticsType) {
        if (statisticsType == 0) {
            //day
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(startTime);
            // Day range: startTime through startTime + 86,400,000 ms, so callers must pass the
            // start of the day.
            return new Pair<>(calendar.getTimeInMillis(), calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
        } else if (statisticsType == 1) {
            //month
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(startTime);
            // Month range: moved to the first of the month, then extended by the days in that
            // month, e.g. April gives 30 days and so an end of 1 May.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long rangeStart = calendar.getTimeInMillis();
            int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long rangeEnd = rangeStart + TimeUnit.DAYS.toMillis(actualMaximum);
            return new Pair<>(rangeStart, rangeEnd);
        } else {
            //year
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(startTime);
            // Year range: moved to 1 January, then extended by 365 or 366 days, so the end is 1
            // January of the next year.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DATE, 1);
            long rangeStart = calendar.getTimeInMillis();
            int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long rangeEnd = rangeStart + TimeUnit.DAYS.toMillis(actualMaximum);
            return new Pair<>(rangeStart, rangeEnd);
        }
    }

    /**
     * Builds twelve monthly buckets for the given year and passes totals, records and chart data
     * to the presenter.
     */
    @SuppressLint("CheckResult")
    public void loadYearStats(final int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Midnight on 1 January; yearEnd below is that instant plus 365 or 366 days.
        calendar.set(year, Calendar.JANUARY, 1);
        final long yearStart = calendar.getTimeInMillis();
        final int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        // MONTH's largest value is 11 in the Gregorian calendar, so this gives 12 months.
        final int maxMonth = calendar.getActualMaximum(Calendar.MONTH) + 1;
        final long yearEnd = yearStart + actualMaximum * TimeUnit.DAYS.toMillis(1);

        // The emitter picks a data source once per load, using the same preference and permission
        // test that updateSummary's flag is later based on.
        io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<List<DailyTrafficRecord>>) emitter -> {
            //use system api
            if (AppPreferences.isSystemApiEnabled(getActivity()) && AppUtils.hasPhoneStateAccess(getActivity())) {
                long now = System.currentTimeMillis();
                List<DailyTrafficRecord> result = new ArrayList<>();
                // One index per month, 0 for January through 11 for December, each turned into one
                // system API query.
                ArrayList<Integer> indexs = new ArrayList<>(maxMonth);
                for (int i = 0; i < maxMonth; i++) {
                    indexs.add(i);
                }
                List<UsageStatsFetcher.TrafficSnapshot> snapshots = new ArrayList<>();
                try{
                    // Each month index becomes one traffic fetch for that whole month, and the
                    // results are sorted by endTime so list order matches calendar order before
                    // being collected into a list.
                    snapshots = Observable.fromIterable(indexs)
                            .flatMap(index -> {
                                Calendar monthCalendar = Calendar.getInstance();
                                monthCalendar.clear();
                                monthCalendar.set(Calendar.YEAR, year);
                                monthCalendar.set(Calendar.MONTH, index);
                                monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
                                final long monthStart = monthCalendar.getTimeInMillis();
                                // The range ends at midnight on the first of the next month, also
                                // when a clock change makes the month an hour shorter or longer.
                                monthCalendar.add(Calendar.MONTH, 1);
                                final long monthEnd = monthCalendar.getTimeInMillis();
                                return statisticsLoader.fetchTraffic(monthStart, monthEnd, false).toObservable();
                            }).toSortedList(new Comparator<UsageStatsFetcher.TrafficSnapshot>() {
                                @Override
                                public int compare(UsageStatsFetcher.TrafficSnapshot o1, UsageStatsFetcher.TrafficSnapshot o2) {
                                    if (o1.endTime > o2.endTime) return 1;
                                    if (o1.endTime < o2.endTime) return -1;
                                    return 0;
                                }
                            }).blockingGet();
                }catch (Exception e1){
                    // keep the empty list
                }
                // Each snapshot becomes one record with hour -1 whose total is mobile plus Wi-Fi,
                // matching the DB records where total already includes mobile traffic.
                for (int i = 0; i < snapshots.size(); i++) {
                    UsageStatsFetcher.TrafficSnapshot snapshot = snapshots.get(i);
                    DailyTrafficRecord dailyTrafficRecord = new DailyTrafficRecord(snapshot.startTime, -1);
                    dailyTrafficRecord.setMobileBytes(snapshot.getMobileTotal());
                    dailyTrafficRecord.setTotalBytes(snapshot.getMobileTotal() + snapshot.getWifiTotal());
                    result.add(dailyTrafficRecord);
                }
                // Logs the elapsed milliseconds of the system API queries under a fixed label.
                Logger.d("拉取天数据耗时：" + (System.currentTimeMillis() - now));
                emitter.onSuccess(result);
            } else {
                // Fallback: reads stored rows whose date falls between yearStart and yearEnd,
                // compared with the DBFlow operators greaterThanOrEq and lessThan on the date column.
                List<DailyTrafficRecord> list = com.raizlabs.android.dbflow.structure.provider.ContentUtils.queryList(DailyTrafficRecord.TABLE, DailyTrafficRecord.class,
                        com.raizlabs.android.dbflow.sql.language.ConditionGroup.clause(DailyUsage2Properties.date.greaterThanOrEq(yearStart)).and(DailyUsage2Properties.date.lessThan(yearEnd)),
                        null);
                Map<Long, DailyTrafficRecord> map = new HashMap<>();
                for (DailyTrafficRecord record: list
                        ) {
                    long time = record.getDate();
                    Calendar recordCalendar = Calendar.getInstance();
                    recordCalendar.setTimeInMillis(time);
                    // Moving the date to day 1 of its month (keeping its time of day) gives a key
                    // shared by every record of that month.
                    recordCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    long monthStart = recordCalendar.getTimeInMillis();
                    // The first record seen for a month becomes that month's holder, with hour -1;
                    // later records of the same month add their mobile and total counts to it. Its
                    // date stays that of the first record, which still falls in the right month.
                    if (map.get(monthStart) == null) {
                        record.setHour(-1);
                        map.put(monthStart, record);
                    } else {
                        DailyTrafficRecord dailyTrafficRecord = map.get(monthStart);
                        long mobileRx = dailyTrafficRecord.getMobileBytes();
                        long totalRx = dailyTrafficRecord.getTotalBytes();
                        dailyTrafficRecord.setMobileBytes(mobileRx + record.getMobileBytes());
                        dailyTrafficRecord.setTotalBytes(totalRx + record.getTotalBytes());
                    }
                }
                List<DailyTrafficRecord> dailyTrafficRecords = new ArrayList<>();
                dailyTrafficRecords.addAll(map.values());
                Collections.sort(dailyTrafficRecords, new Comparator<DailyTrafficRecord>() {
                    @Override
                    public int compare(DailyTrafficRecord o1, DailyTrafficRecord o2) {
                        // Sorts by date so the monthly list comes out in calendar order.
                        return Long.compare(o1.getDate(), o2.getDate());
                    }
                });
                emitter.onSuccess(dailyTrafficRecords);
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .map((Function<List<DailyTrafficRecord>, List<DailyTrafficRecord>>) list -> {
            // On the presenter step: sums mobile and total counts, and fills a 12-slot list where
            // months with no data keep an empty record dated to their first day.
            long mobileSum = 0;
            long totalSum = 0;
            List<DailyTrafficRecord> emptyRecordList = new ArrayList<>(maxMonth);
            for (int i = 0; i < maxMonth; i++) {
                Calendar monthCalendar = Calendar.getInstance();
                monthCalendar.clear();
                monthCalendar.set(Calendar.YEAR, year);
                monthCalendar.set(Calendar.MONTH, i);
                monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
                long month = monthCalendar.getTimeInMillis();
                emptyRecordList.add(new DailyTrafficRecord(month, -1));
            }
            for (DailyTrafficRecord rx : list) {
                Calendar recordCalendar = Calendar.getInstance();
                recordCalendar.setTimeInMillis(rx.getDate());
                mobileSum += rx.getMobileBytes();
                totalSum += rx.getTotalBytes();
                // The record's Calendar month (0 to 11) is its slot, so a record dated in March
                // replaces slot 2.
                emptyRecordList.set(recordCalendar.get(Calendar.MONTH), rx);
            }
            // Recomputed rather than passed from the emitter, so a preference change during the
            // load can make updateSummary skip the totals.
            boolean fromSystemApi = AppPreferences.isSystemApiEnabled(getActivity()) && AppUtils.hasPhoneStateAccess(getActivity());
            // As in every caller, the first argument is the mobile sum and the second the sum of
            // totals.
            updateSummary(mobileSum, totalSum, fromSystemApi);
            ((StatisticsPageView) presenter).setStartTime(yearStart);
            showPackages(emptyRecordList);
            return list;
        })
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .map((Function<List<DailyTrafficRecord>, com.github.mikephil.charting.data.BarData>) list -> {
            // The unpadded list is charted; buildChartData places each record in its month bucket
            // and leaves the other months at zero.
            return new com.github.mikephil.charting.data.BarData(buildChartData(list, maxMonth, yearStart));
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.SingleObserver<com.github.mikephil.charting.data.BarData>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Keeping the subscription in the shared container lets onDestroy cancel this load.
                disposables.add(d);
            }

            @Override
            public void onSuccess(com.github.mikephil.charting.data.BarData data) {
                ((StatisticsPageView) presenter).setDataSource(data);
                // Marks that at least one load finished, so becoming visible again will not reload
                // unless needRefresh is set.
                dataLoaded = true;
            }

            // Errors in this stream are dropped: the chart keeps its previous data and dataLoaded
            // stays unchanged.
            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Builds one bucket per day of the given month (0-based, as in Calendar) and passes totals,
     * records and chart data to the presenter.
     */
    @SuppressLint("CheckResult")
    public void loadMonthStats(final int year, final int month) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        final long monthStart = calendar.getTimeInMillis();
        final int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // monthEnd is midnight on the first of the next month, also when a daylight-saving change
        // makes the month an hour shorter or longer than its days × 86,400,000 ms.
        calendar.add(Calendar.MONTH, 1);
        final long monthEnd = calendar.getTimeInMillis();

        io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<List<DailyTrafficRecord>>) emitter -> {
            //use system api
            if (AppPreferences.isSystemApiEnabled(getActivity()) && AppUtils.hasPhoneStateAccess(getActivity())) {
                long now = System.currentTimeMillis();
                List<DailyTrafficRecord> result = new ArrayList<>();
                // One index per day of the month, 0 for the 1st.
                ArrayList<Integer> indexs = new ArrayList<>(actualMaximum);
                for (int i = 0; i < actualMaximum; i++) {
                    indexs.add(i);
                }
                List<UsageStatsFetcher.TrafficSnapshot> snapshots = new ArrayList<>();
                try{
                    snapshots = Observable.fromIterable(indexs)
                            .flatMap(index -> {
                                // Day index i covers the midnight i days after monthStart up to the
                                // next midnight, e.g. index 4 is the 5th, also across a clock change.
                                Calendar dayCalendar = Calendar.getInstance();
                                dayCalendar.setTimeInMillis(monthStart);
                                dayCalendar.add(Calendar.DAY_OF_MONTH, index);
                                long dayStart = dayCalendar.getTimeInMillis();
                                dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                final long dayEnd = dayCalendar.getTimeInMillis();
                                // days still in the future get an empty snapshot
                                if (dayStart > System.currentTimeMillis()) {
                                    // A day that starts after now skips the query and yields a
                                    // snapshot with only start and end times, so the sorted list
                                    // still has one entry per day of the month.
                                    return Observable.create(new io.reactivex.ObservableOnSubscribe<UsageStatsFetcher.TrafficSnapshot>() {

                                        @Override
                                        public void subscribe(ObservableEmitter<UsageStatsFetcher.TrafficSnapshot> subscriber) {
                                            subscriber.onNext(new UsageStatsFetcher.TrafficSnapshot(dayStart, dayEnd));
                                            // Ends the one-item stream right after the empty
                                            // snapshot so the collecting step can finish.
                                            subscriber.onComplete();
                                        }
                                    });
                                }
                                // Past and current days are fetched from the system API for their
                                // own day range.
                                return statisticsLoader.fetchTraffic(dayStart, dayEnd, false).toObservable();
                            }).toSortedList(new Comparator<UsageStatsFetcher.TrafficSnapshot>() {
                                @Override
                                public int compare(UsageStatsFetcher.TrafficSnapshot o1, UsageStatsFetcher.TrafficSnapshot o2) {
                                    // Sorting by endTime puts the daily snapshots back in calendar
                                    // order, as the snapshot-to-record loop below relies on.
                                    if (o1.endTime > o2.endTime) return 1;
                                    if (o1.endTime < o2.endTime) return -1;
                                    return 0;
                                }
                            }).blockingGet();
                }catch (Exception e1){
                    // keep the empty list
                }
                for (int i = 0; i < snapshots.size(); i++) {
                    UsageStatsFetcher.TrafficSnapshot snapshot = snapshots.get(i);
                    // Records are stamped with the snapshot's start time, which the presenter step
                    // later uses to find the day slot.
                    DailyTrafficRecord dailyTrafficRecord = new DailyTrafficRecord(snapshot.startTime, -1);
                    dailyTrafficRecord.setMobileBytes(snapshot.getMobileTotal());
                    dailyTrafficRecord.setTotalBytes(snapshot.getMobileTotal() + snapshot.getWifiTotal());
                    result.add(dailyTrafficRecord);
                }
                Logger.d("拉取天数据耗时：" + (System.currentTimeMillis() - now));
                emitter.onSuccess(result);
            } else {
                // Fallback: reads stored rows whose date falls between monthStart and monthEnd.
                List<DailyTrafficRecord> list = com.raizlabs.android.dbflow.structure.provider.ContentUtils.queryList(DailyTrafficRecord.TABLE, DailyTrafficRecord.class,
                        com.raizlabs.android.dbflow.sql.language.ConditionGroup.clause(DailyUsage2Properties.date.greaterThanOrEq(monthStart)).and(DailyUsage2Properties.date.lessThan(monthEnd)),
                        null);
                Map<Long, DailyTrafficRecord> map = new HashMap<>();
                for (DailyTrafficRecord record: list
                     ) {
                    long day = record.getDate();
                    // Records are grouped by their exact date value; the first row for a date
                    // becomes the holder (hour -1) and later rows for the same date add their
                    // mobile and total counts to it.
                    if (map.get(day) == null) {
                        record.setHour(-1);
                        map.put(day, record);
                    } else {
                        DailyTrafficRecord dailyTrafficRecord = map.get(day);
                        long mobileRx = dailyTrafficRecord.getMobileBytes();
                        long totalRx = dailyTrafficRecord.getTotalBytes();
                        dailyTrafficRecord.setMobileBytes(mobileRx + record.getMobileBytes());
                        dailyTrafficRecord.setTotalBytes(totalRx + record.getTotalBytes());
                    }
                }
                List<DailyTrafficRecord> dailyTrafficRecords = new ArrayList<>();
                dailyTrafficRecords.addAll(map.values());
                Collections.sort(dailyTrafficRecords, new Comparator<DailyTrafficRecord>() {
                    @Override
                    public int compare(DailyTrafficRecord o1, DailyTrafficRecord o2) {
                        // Orders the merged records by date before they are emitted.
                        return Long.compare(o1.getDate(), o2.getDate());
                    }
                });
                emitter.onSuccess(dailyTrafficRecords);
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .map((Function<List<DailyTrafficRecord>, List<DailyTrafficRecord>>) list -> {
            // Fills one empty record per day, then replaces each slot with the loaded record for
            // that day and sums the counts for the summary.
            long mobileSum = 0;
            long totalSum = 0;
            List<DailyTrafficRecord> emptyRecordList = new ArrayList<>(actualMaximum);
            for (int i = 0; i < actualMaximum; i++) {
                long day = TimeUnit.DAYS.toMillis(i) + monthStart;
                emptyRecordList.add(new DailyTrafficRecord(day, -1));
            }
            for (DailyTrafficRecord rx : list) {
                mobileSum += rx.getMobileBytes();
                totalSum += rx.getTotalBytes();
                // The slot is the number of days after monthStart, rounded so that a day of 23 or
                // 25 hours counts as one; a record dated at midnight on the 5th goes to slot 4.
                emptyRecordList.set((int) Math.round((rx.getDate() - monthStart) / (double) TimeUnit.DAYS.toMillis(1)), rx);
            }
            // Computed the same way as in loadYearStats, so the totals are shown unless the data
            // source changed mid-load.
            boolean fromSystemApi = AppPreferences.isSystemApiEnabled(getActivity()) && AppUtils.hasPhoneStateAccess(getActivity());
            updateSummary(mobileSum, totalSum, fromSystemApi);
            ((StatisticsPageView) presenter).setStartTime(monthStart);
            showPackages(emptyRecordList);
            return list;
        })
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .map((Function<List<DailyTrafficRecord>, com.github.mikephil.charting.data.BarData>) list -> {
            // Charted with one bucket per day; buildChartData shifts indexes by one, so the 1st of
            // the month is x value 1.
            return new com.github.mikephil.charting.data.BarData(buildChartData(list, actualMaximum, monthStart));
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.SingleObserver<com.github.mikephil.charting.data.BarData>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Registered so teardown can cancel the month load.
                disposables.add(d);
            }

            @Override
            public void onSuccess(com.github.mikephil.charting.data.BarData data) {
                ((StatisticsPageView) presenter).setDataSource(data);
                dataLoaded = true;
            }

            // Errors are dropped silently here, as in the year load.
            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    /**
     * Formats every chart value label as a size string by treating the float as a byte count;
     * buildChartData registers this on each data set.
     */
    @Override
    public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        return AppUtils.formatSizeDefault((long) value);
    }

    /**
     * Loads the day chart starting at dayStart: 24 hourly DB rows by default, replaced by 12
     * two-hour system API buckets when that source is enabled and phone-state access is granted.
     */
    @SuppressLint("CheckResult")
    public void loadHourStats(final long dayStart) {
        io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<List<DailyTrafficRecord>>) emitter -> {
            // Reads rows whose date matches dayStart exactly, passing "hour" as the last argument
            // to the query.
            List<DailyTrafficRecord> dailyTrafficRecords = com.raizlabs.android.dbflow.structure.provider.ContentUtils.queryList(DailyTrafficRecord.TABLE,
                    DailyTrafficRecord.class,
                    com.raizlabs.android.dbflow.sql.language.ConditionGroup.clause(
                            DailyUsage2Properties.date.eq(dayStart)), "hour");
            // Starts with 24 null slots, one per hour; each row goes to the slot given by its
            // hour, so an hour outside 0 to 23 makes set throw.
            List<DailyTrafficRecord> emptyRecordList = new ArrayList<>(24);
            for (int i = 0; i < 24; i++) {
                emptyRecordList.add(null);
            }

            for (DailyTrafficRecord dailyTrafficRecord: dailyTrafficRecords) {
                int index = dailyTrafficRecord.getHour();
                emptyRecordList.set(index, dailyTrafficRecord);
            }
            emitter.onSuccess(emptyRecordList);
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .map((Function<List<DailyTrafficRecord>, List<DailyTrafficRecord>>) list -> {
            // The system API branch discards the DB rows and rebuilds the list with 12 slots.
            if (AppPreferences.isSystemApiEnabled(getActivity()) && AppUtils.hasPhoneStateAccess(getActivity())) {
                long now = System.currentTimeMillis();
                ArrayList<Integer> indexs = new ArrayList<>(12);
                list.clear();
                // the system API is queried in two-hour buckets
                for (int i = 0; i < 12; i++) {
                    list.add(null);
                    indexs.add(i);
                }
                List<UsageStatsFetcher.TrafficSnapshot> snapshots = new ArrayList<>();
                try{
                    snapshots = Observable.fromIterable(indexs)
                            .flatMap(index -> {
                                // Bucket index i covers 2i to 2i + 2 hours after dayStart, e.g.
                                // index 3 covers 06:00 to 08:00.
                                long beginTime = dayStart + index * hourMillis * 2;
                                long endTime = dayStart + (index + 1) * hourMillis * 2;
                                return statisticsLoader.fetchTraffic(beginTime, endTime, false).toObservable();
                            }).toSortedList(new Comparator<UsageStatsFetcher.TrafficSnapshot>() {
                                @Override
                                public int compare(UsageStatsFetcher.TrafficSnapshot o1, UsageStatsFetcher.TrafficSnapshot o2) {
                                    if (o1.endTime > o2.endTime) return 1;
                                    if (o1.endTime < o2.endTime) return -1;
                                    return 0;
                                }
                            }).blockingGet();
                }catch (Exception e1){
                    // keep the empty list
                }
                for (int i = 0; i < snapshots.size(); i++) {
                    UsageStatsFetcher.TrafficSnapshot snapshot = snapshots.get(i);
                    // The hour field holds the bucket index 0 to 11 here, which is what
                    // getBucketIndex later uses as the x value.
                    DailyTrafficRecord dailyTrafficRecord = new DailyTrafficRecord(dayStart, i);
                    dailyTrafficRecord.setMobileBytes(snapshot.getMobileTotal());
                    dailyTrafficRecord.setTotalBytes(snapshot.getMobileTotal() + snapshot.getWifiTotal());
                    list.set(i, dailyTrafficRecord);
                }
                Logger.d("拉取天数据耗时：" + (System.currentTimeMillis() - now));
            }
            return list;
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .map((Function<List<DailyTrafficRecord>, List<DailyTrafficRecord>>) list -> {
            long totalSum = 0;
            long mobileSum = 0;
            // A 12-slot list can only come from the system API branch, so the list size shows
            // which source produced the data.
            boolean fromSystemApi = list.size() == 12;
            for (int i = 0; i < list.size(); i++) {
                DailyTrafficRecord record = list.get(i);
                // Null slots (an hour with no DB row, or a bucket lost when the fetch failed) get
                // zero records so the presenter and the chart see one entry per slot.
                if (record != null) {
                    mobileSum += record.getMobileBytes();
                    totalSum += record.getTotalBytes();
                } else {
                    list.set(i, new DailyTrafficRecord(dayStart, i));
                }
            }
            // With a 24-slot list and the system API now enabled, or a 12-slot list and it now
            // disabled, updateSummary skips the totals.
            updateSummary(mobileSum, totalSum, fromSystemApi);
            ((StatisticsPageView) presenter).setStartTime(dayStart);
            showPackages(list);
            return list;
        })
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .map((Function<List<DailyTrafficRecord>, com.github.mikephil.charting.data.BarData>) dailyTrafficRecords -> {
            // Uses the list length (24 or 12) as the bucket count and 0 as start time, since day
            // buckets are placed by their hour field rather than by date.
            return new com.github.mikephil.charting.data.BarData(buildChartData(dailyTrafficRecords, dailyTrafficRecords.size(), 0));
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.SingleObserver<com.github.mikephil.charting.data.BarData>() {

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Registered so teardown can cancel the day load.
                disposables.add(d);
            }

            @Override
            public void onSuccess(com.github.mikephil.charting.data.BarData data) {
                ((StatisticsPageView) presenter).setDataSource(data);
                dataLoaded = true;
            }

            @Override
            public void onError(Throwable throwable) {
                // Unlike the month and year loads, errors here are logged.
                Logger.e(throwable, "load error");
            }
        });

    }

    /**
     * Passes the two sums to the presenter's setRange, second argument first; it runs only when
     * the fromSystemApi flag agrees with the current preference and permission state. For the month
     * and year loads the flag is computed from that same state, so the check passes unless the
     * state changed during the load.
     */
    private void updateSummary(final long mobileSum, final long totalSum, boolean fromSystemApi) {
        if ((AppPreferences.isSystemApiEnabled(getActivity()) && fromSystemApi) ||
                (!AppPreferences.isSystemApiEnabled(getActivity()) && !fromSystemApi) ||
                        (!AppUtils.hasPhoneStateAccess(getActivity()) && !fromSystemApi)) {
            FragmentActivity locActivity = getActivity();
            // The activity may be gone or finishing by the time a background load ends; the range
            // is then dropped instead of posted.
            if (locActivity != null && !locActivity.isFinishing()) {
                locActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((StatisticsPageView) presenter).setRange(totalSum, mobileSum);
                    }
                });
            }
        }
    }

    /**
     * The package list is shown only below Android M.
     */
    private void showPackages(List<DailyTrafficRecord> list) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((StatisticsPageView) presenter).showPackages(list);
        }
    }

    /**
     * Asks for usage-stats access if needed; otherwise collects per-app traffic between start and
     * end in the background and hands the entries to the presenter. The type argument is not read
     * here.
     */
    @SuppressLint("CheckResult")
    public void loadAppUsage(final long start, final long end, int type) {
        ((StatisticsPageView) presenter).hidePhoneWarning();

        // Without usage access: shows the request dialog unless the user chose never to be asked,
        // in which case a permanent warning is shown instead.
        if (!AppUtils.hasUsageStatsPermission(getContext())) {
            if (!AppPreferences.isAppUsageNeverShow(getContext())) {
                // Reusing the stored dialog reference keeps repeated calls from stacking several
                // copies of the same dialog.
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    permissionDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(R.string.dialog_usage_statistics_title)
                            .setMessage(R.string.dialog_usage_statistics_message)
                            .setPositiveButton(R.string.action_sure, (final DialogInterface dialog, int which) -> {
                                AppUtils.openUsageAccessSettings(getContext());
                                dialog.dismiss();
                            })
                            .setNeutralButton(R.string.dialog_dont_ask_again, (final DialogInterface dialog, int which) -> {
                                AppPreferences.setAppUsageNeverShow(getContext());
                                dialog.dismiss();
                            })
                            .setNegativeButton(R.string.action_not_now, (final DialogInterface dialog, int which) -> dialog.dismiss()).show();

                }
            } else {
                ((StatisticsPageView) presenter).showPermissionWarning();
            }
        } else {
            ((StatisticsPageView) presenter).hidePermissionWarning();

            io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<List<AppTrafficEntry>>) emitter -> {
                long cur = System.currentTimeMillis();
                android.support.v4.util.SparseArrayCompat<AppTrafficEntry> entriesByUid = new android.support.v4.util.SparseArrayCompat<>();
                try {
                    // A failure while collecting is reported to Crashlytics and the stream
                    // continues with whatever entries were gathered, possibly none.
                    statisticsLoader.collectTraffic(start, end, entriesByUid);
                } catch (Exception e1) {
                    Crashlytics.logException(e1);
                }

                List<AppTrafficEntry> result = new ArrayList<>();
                // Copies the container's values in index order into a plain list for the
                // presenter.
                for (int i = 0 ; i < entriesByUid.size(); i++) {
                    result.add(entriesByUid.valueAt(i));
                }
                Logger.d("get AppUsage:" + (System.currentTimeMillis() - cur));
                // Runs only on the first load after usage access is granted; the flag is cleared
                // first so this check happens once.
                if (getContext() != null && AppPreferences.isFirstAppUsageGranted(getContext())) {
                    AppPreferences.setFirstAppUsageGranted(getContext(), false);
                    // a fast first query means the system API can be used
                    if (System.currentTimeMillis() - cur < 1000) {
                        Logger.d("自动开启系统API");
                        // Changing this preference also fires onSharedPreferenceChanged, which
                        // sets needRefresh.
                        AppPreferences.setUseSystemApi(getContext(), true);
                        // Posted through the handler made in onCreate so the toast and refresh
                        // run on that thread rather than on the background thread of the emitter.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), R.string.text_auto_system_api, Toast.LENGTH_SHORT).show();
                                    refresh();
                                }
                            }
                        });
                    }
                }
                emitter.onSuccess(result);
            })
            .onErrorReturn(ex -> {
                Crashlytics.logException(ex);
                return new ArrayList<>();
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map((Function<List<AppTrafficEntry>, Boolean>) list -> {
                ((StatisticsPageView) presenter).showEntries(list);
                return true;
            })
            .subscribe(new io.reactivex.SingleObserver<Boolean>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    disposables.add(d);
                }

                @Override
                public void onSuccess(Boolean success) {
                    Logger.d("获取AppUsage：" + success);
                    // Marks that per-app entries reached the presenter at least once.
                    appUsageLoaded = true;
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });
        }
    }

    /**
     * Kept so loadAppUsage can tell whether its request dialog is already showing.
     */
    private android.support.v7.app.AlertDialog permissionDialog;

    /**
     * Shows the traffic-stats permission prompt and reports the answer through the callback: proceed()
     * on confirm, cancel() on decline.
     */
    public void showConfirmDialog(final permissions.dispatcher.PermissionRequest callback) {
        new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(R.string.dialog_grant_traffic_stats_permission)
                .setPositiveButton(R.string.action_sure, (final DialogInterface dialog, final int which) -> callback.proceed())
                .setNegativeButton(R.string.action_not_now, (dialog, which) -> callback.cancel())
                .show();
    }

    /**
     * Shown by needsPermission; confirming clears the first-permission flag and refreshes, which
     * can then pass the check and load. Declining leaves the flag set, so the next refresh shows
     * the dialog again.
     */
    public void showPermissionDialog() {
        new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(R.string.dialog_grant_traffic_stats_permission)
                .setPositiveButton(R.string.action_sure, (final DialogInterface dialog, final int which) -> {
                    AppPreferences.clearFirstPermission(getActivity());
                    refresh();
                })
                .setNegativeButton(R.string.action_not_now, (dialog, which) -> {})
                .show();
    }

    /**
     * Only asks the presenter to show its phone-state warning.
     */
    public void refreshView() {
        ((StatisticsPageView) presenter).showPhoneWarning();
    }

    /**
     * Called by PermissionHelper when READ_PHONE_STATE is denied for good: shows the phone-state
     * warning, whose click opens the app's details screen.
     */
    void onPermissionNeverAskAgain() {
        refreshView();
    }

    /**
     * Forwards the result of every permission request to PermissionHelper, which gets this
     * fragment, the request code and the grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Builds three bar data sets over size buckets: mobile only, Wi-Fi only, and a stacked set
     * with mobile and Wi-Fi values. Buckets with no record stay at zero, and the list is returned
     * as mobile, Wi-Fi, stacked.
     */
    private ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> buildChartData(List<DailyTrafficRecord> dailyTrafficRecords, int size, final long startTimeMillis) {
        ArrayList<com.github.mikephil.charting.data.BarEntry> wifiEntries = new ArrayList<>(size);
        ArrayList<com.github.mikephil.charting.data.BarEntry> mobileEntries = new ArrayList<>(size);
        ArrayList<com.github.mikephil.charting.data.BarEntry> stackedEntries = new ArrayList<>(size);
        // x values start at getStartIndex(): 0 to 23 (or 0 to 11) for a day, 1 to the number of
        // days for a month, 1 to 12 for a year.
        for (int i = getStartIndex(); i < getStartIndex() + size; i++) {
            wifiEntries.add(new com.github.mikephil.charting.data.BarEntry(i, 0));
            mobileEntries.add(new com.github.mikephil.charting.data.BarEntry(i, 0));
            stackedEntries.add(new com.github.mikephil.charting.data.BarEntry(i, new float[]{0, 0}));
        }
        for (DailyTrafficRecord dailyTrafficRecord : dailyTrafficRecords) {
            if (dailyTrafficRecord == null) {
                continue;
            }
            // Subtracting the start index turns the x value back into a list position, e.g. the
            // 3rd day of a month has x value 3 and sits at position 2.
            int xValue = getBucketIndex(dailyTrafficRecord, startTimeMillis);
            com.github.mikephil.charting.data.BarEntry wifiEntry = wifiEntries.get(xValue - getStartIndex());
            com.github.mikephil.charting.data.BarEntry mobileEntry = mobileEntries.get(xValue - getStartIndex());
            com.github.mikephil.charting.data.BarEntry stackedEntry = stackedEntries.get(xValue - getStartIndex());
            // Wi-Fi is total minus mobile, floored at 0; a record with total 500 and mobile 800
            // gives 0 rather than -300.
            long wifiRx = dailyTrafficRecord.getTotalBytes() - dailyTrafficRecord.getMobileBytes();
            if (wifiRx < 0) wifiRx = 0;
            if (wifiEntry != null) {
                wifiEntry.setX(xValue);
                wifiEntry.setY(wifiRx);
            }
            if (mobileEntry != null) {
                mobileEntry.setX(xValue);
                mobileEntry.setY(dailyTrafficRecord.getMobileBytes());
            }
            if (stackedEntry != null) {
                stackedEntry.setX(xValue);
                stackedEntry.setVals(new float[]{dailyTrafficRecord.getMobileBytes(), wifiRx});
            }
        }

        final com.github.mikephil.charting.data.BarDataSet wifiDataSet = new com.github.mikephil.charting.data.BarDataSet(wifiEntries, getString(R.string.text_wifi));
        final com.github.mikephil.charting.data.BarDataSet mobileDataSet = new com.github.mikephil.charting.data.BarDataSet(mobileEntries, getString(R.string.text_mobile));
        final com.github.mikephil.charting.data.BarDataSet stackedDataSet = new com.github.mikephil.charting.data.BarDataSet(stackedEntries, getString(R.string.descript));
        // The stacked set colours its first value (mobile) and second value (Wi-Fi) in the same
        // order as the values put into each entry above.
        stackedDataSet.setColors(new int[]{
                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.mobile),
                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.wifi),
        });
        // Each data set gets this class as its value formatter and a label taken from string
        // resources.
        stackedDataSet.setValueTextColor(Color.TRANSPARENT);
        stackedDataSet.setValueFormatter(this);
        stackedDataSet.setStackLabels(new String[]{getString(R.string.text_mobile), getString(R.string.text_wifi)});

        wifiDataSet.setColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.wifi));
        wifiDataSet.setValueTextColor(Color.TRANSPARENT);
        wifiDataSet.setValueFormatter(this);
        wifiDataSet.setLabel(getString(R.string.text_wifi));

        mobileDataSet.setColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.mobile));
        mobileDataSet.setValueTextColor(Color.TRANSPARENT);
        mobileDataSet.setValueFormatter(this);
        mobileDataSet.setLabel(getString(R.string.text_mobile));

        final ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(mobileDataSet);
        dataSets.add(wifiDataSet);
        dataSets.add(stackedDataSet);
        return dataSets;
    }

    /**
     * Day buckets are numbered from 0 and month and year buckets from 1; an unknown type gives -1.
     */
    private int getStartIndex() {
        switch (statisticsType) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
        }
        return -1;
    }

    /**
     * Maps a record to its x value: the hour field for a day, whole days after startTimeMillis
     * plus one for a month (midnight on the 1st gives 1), and the Calendar month plus one for a
     * year (March gives 3).
     */
    private int getBucketIndex(DailyTrafficRecord record, long startTimeMillis) {
        switch (statisticsType) {
            case 0:
                return record.getHour();
            case 1:
                return (int) Math.round((record.getDate() - startTimeMillis) / (double) TimeUnit.DAYS.toMillis(1)) + 1;
            case 2:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(record.getDate());
                return calendar.get(Calendar.MONTH) + 1;
        }
        return -1;
    }
}
