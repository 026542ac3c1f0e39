/*
 * Shows per-app network speed in a list and an optional upload/download line chart, either
 * embedded or as a draggable system overlay window. While the view is attached and visible, a
 * polling chain repeatedly calls getCurrentUsage, which turns cumulative per-UID byte counters
 * into per-tick deltas in uidTraffic. getList converts those deltas into named rows, and the rows
 * are sorted and handed to updateList on the chain's observer. Separately, addSample feeds the
 * chart, which is only redrawn while attached. Attach and detach, screen on and off broadcasts,
 * and window visibility changes all start or stop the same polling chain.
 */
package me.galnetra.android.powerstatus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseLongArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ad.sffw.android.safafalkfj.R;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;

public class AppUsageView extends LinearLayout implements View.OnClickListener {
    private final int width;
    private final int iconSize;
    private final UsageAdapter adapter;
    private final RecyclerView recyclerView;
    private final ScrollBlocker touchBlocker;
    private final ImageView closeButton;
    private final MyLineChart chart;
    /**
     * Holds the upload series at data-set index 0 and the download series at index 1; addSample
     * creates each series lazily on first use.
     */
    private final LineData chartData = new LineData();

    private float scaleFactor = 1.0f;
    private boolean attached;
    /**
     * The running polling chain; startPolling and stopPolling both inspect it, so repeated start
     * calls never stack a second chain.
     */
    private io.reactivex.subscribers.DisposableSubscriber pollingDisposable;
    private DisplayMetrics displayMetrics;
    /**
     * Orders rows by descending value, with null rows sorted after non-null ones.
     */
    private Comparator usageComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareValues((UsageFragment.NamedValue)o1,(UsageFragment.NamedValue) o2);
        }
        public int compareValues(UsageFragment.NamedValue m1, UsageFragment.NamedValue m2) {
            if(m2!=null&&m1!=null){
                // Example: o1 = 300 and o2 = 100 give 100 - 300 = -200, so the 300 row comes
                // first.
                return (int) (m2.value-m1.value);
            }
            else if(m2==null&&m1!=null){
                return -1;
            }
            else if(m2!=null){
                return 1;
            }
            else return 0;
        }
    };
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private boolean floating = false;
    /**
     * Screen off empties the list and stops polling, so no work is done while the display is dark;
     * screen on resumes polling.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                adapter.setItems(null);
                stopPolling();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                startPolling();
            }
        }
    };
    private boolean chartVisible;
    /**
     * Last cumulative byte total seen per UID; it is the baseline that the next tick subtracts
     * from.
     */
    private SparseLongArray lastTraffic;
    /**
     * Bytes used per UID since the previous tick; it is rebuilt on every tick and read by getList.
     */
    private SparseLongArray uidTraffic;
    private UsageStatsFetcher usageHelper;
    private UidInfoCache packageResolver;
    private ScaleGestureDetector scaleDetector;

    public AppUsageView(Context context) {
        this(context, null);
    }

    public AppUsageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order of steps matters: width must be computed and initWindowManager must fill
     * displayMetrics before setupLayoutParams reads both.
     */
    public AppUsageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.include_app_usage, this);

        if (getBackground() == null) {
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            setBackgroundColor(color);
        }
        int dp_8 = context.getResources().getDimensionPixelSize(R.dimen.dp_8);
        iconSize = (int) DisplayUtils.dpToPx(getContext(), 25f);
        setPadding(dp_8, dp_8, dp_8, dp_8);

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new UsageAdapter();
        recyclerView.setAdapter(adapter);
        touchBlocker = new ScrollBlocker(true);
        recyclerView.addOnItemTouchListener(touchBlocker);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        chart = findViewById(R.id.lineChart);
        setupChart();

        findViewById(R.id.go_to_main).setOnClickListener(this);
        findViewById(R.id.show_chart).setOnClickListener(this);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // 80% of the shorter screen side, so the overlay fits in either orientation; a 1080x1920
        // screen gives 864 px.
        width = (int) (Math.min(dm.widthPixels,dm.heightPixels) * 0.8f);
        chartVisible = false;
        initWindowManager();
        setupLayoutParams();
        lastTraffic = new SparseLongArray();
        uidTraffic = new SparseLongArray();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        usageHelper = new UsageStatsFetcher(getContext());
        packageResolver = UidInfoCache.getInstance();
    }

    private void setupChart() {
        chart.setMinOffset(2);

        chart.setData(chartData);
        chart.setDescription(null);
        chart.setTouchEnabled(false);

        MinimumBoundedAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMinimum(0);
        leftAxis.setMinimum(10 * 1024);
        // A value of 0 is labelled with the unit name alone. When useBits is not 0, values are
        // already in bits (ScaledBarEntry multiplies them by 8), so they are formatted as they are.
        leftAxis.setValueFormatter((value, axis) -> (long) value == 0L ? (AppUtils.useBits==0?"B/s":"bps") : AppUtils.formatSize((long) value, true));
        chart.setAutoScaleMinMaxEnabled(true);

        chart.getAxisRight().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setTextColor(Color.TRANSPARENT);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.getLegend().setTextColor(Color.WHITE);
    }

    /**
     * Synchronized because samples and refreshes may arrive from other threads. Upload samples go
     * to set 0 and download samples to set 1, and a missing set is created and appended first,
     * after the upload set when a download sample comes first, so each set keeps its index.
     */
    public synchronized void addSample(ScaledBarEntry entry, boolean isUpload) {
        int dataSetIndex = isUpload ? 0 : 1;
        ILineDataSet set = chartData.getDataSetByIndex(dataSetIndex);
        if (set == null) {
            set = createLineDataSet(isUpload);
            if (!isUpload && chartData.getDataSets().isEmpty()) {
                chartData.addDataSet(createLineDataSet(true));
            }
            chartData.addDataSet(set);
        }

        // drop entries with too small interval
        if (set.getEntryCount() > 0) {
            float lastTime = set.getEntryForIndex(set.getEntryCount() - 1).getX();
            if (entry.getX() - lastTime < 500) {
                com.orhanobut.logger.Logger.d("抛弃小于500ms的");
                return;
            }
        }

        // clean entries older than 60 seconds
        while (set.getEntryCount() > 60) {
            Entry first = set.getEntryForIndex(0);
            if (entry.getX() - first.getX() > 60 * 1000) {
                set.removeEntry(first);
            } else {
                break;
            }
        }

        chartData.addEntry(entry, dataSetIndex);

        // A detached view is not redrawn; the data still accumulates so it is current when the
        // view is shown again.
        if (isAttached()) {
            refreshChart();
        }
    }

    /**
     * Builds a cubic-bezier series bound to the left axis and labelled with an arrow. Upload is
     * drawn in fixed grey and download in the other colour call.
     */
    private ILineDataSet createLineDataSet(boolean isUpload) {
        LineDataSet lineSet = new LineDataSet(null, isUpload ? "↑" : "↓");
        lineSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        if (isUpload) {
            lineSet.setColor(Color.GRAY);
        } else {
            lineSet.setColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
        }
        lineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineSet.setCircleColor(Color.TRANSPARENT);
        lineSet.setLineWidth(1f);
        lineSet.setCircleRadius(2f);
        lineSet.setFillAlpha(65);
        lineSet.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
        lineSet.setHighLightColor(Color.rgb(244, 117, 117));
        lineSet.setValueTextColor(Color.WHITE);
        lineSet.setValueTextSize(9f);
        lineSet.setDrawValues(false);
        return lineSet;
    }

    public boolean isAttached() {
        return attached;
    }
    /**
     * getLayoutParams here returns the overlay WindowManager.LayoutParams built by
     * setupLayoutParams.
     */
    public void addToWindow() {
        if (!isAttached()) {
            windowManager.addView(this, getLayoutParams());
        }
    }

    public void removeFromWindow() {
        if (isAttached()) {
            windowManager.removeView(this);
        }
    }
    /**
     * Clearing lastTraffic means the first tick after a restart only records new baselines, so no
     * single delta spans the whole paused period.
     */
    private void stopPolling() {
        if (pollingDisposable != null&&!pollingDisposable.isDisposed()) {
            synchronized (lastTraffic) {
                lastTraffic.clear();
            }
            pollingDisposable.dispose();
            com.orhanobut.logger.Logger.d("disposed");
        }
    }
    public void updateList(List<UsageFragment.NamedValue> list) {
        adapter.setItems(list);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView appNameView;
        TextView speedView;

        public AppViewHolder(View view) {
            super(view);
            appNameView = view.findViewById(R.id.app_name);
            speedView = view.findViewById(R.id.app_speed);
        }
    }

    /**
     * Its onInterceptTouchEvent returns true exactly when blocking is off.
     * applyFloatingStyle turns blocking off in floating mode and on otherwise.
     */
    public static class ScrollBlocker implements RecyclerView.OnItemTouchListener {
        boolean blocking = true;

        public ScrollBlocker(boolean blocking) {
            this.blocking = blocking;
        }

        public void setBlocking(boolean b) {
            this.blocking = b;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            return !blocking;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }
    }

    /**
     * Displays the rows given to setItems. A null list counts as zero rows, which is how the
     * screen-off handler empties the list.
     */
    public static class UsageAdapter extends RecyclerView.Adapter {
        private List<UsageFragment.NamedValue> items;

        public UsageAdapter() {
        }

        public void setItems(List<UsageFragment.NamedValue> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.usage_app_item, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UsageFragment.NamedValue item = items.get(position);
            if (holder instanceof AppViewHolder) {
                AppViewHolder appHolder = (AppViewHolder) holder;
                appHolder.appNameView.setText(item.name);
                // The stored value is converted with toDisplayBits before formatting, and the
                // suffix matches the current speed unit.
                appHolder.speedView.setText(AppUtils.formatSize(AppUtils.toDisplayBits(item.value), true) + AppUtils.getSpeedUnit());
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }
    /**
     * The scale detector sees every event first. Dragging is done by placing the window's top-left
     * corner at the raw screen point minus the offset of the first touch inside the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        rawX = event.getRawX();
        rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                Log.i("startP", "startX" + touchStartX + "====startY"
                        + touchStartY);
                break;
            case MotionEvent.ACTION_UP:
                // The window is placed one last time on release, then the offsets are reset for
                // the next drag.
                updateFloatingPosition();
                touchStartX = touchStartY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                updateFloatingPosition();
                break;
            default:
                break;
        }
        // All events are consumed so the whole gesture, including MOVE and UP, reaches this view.
        return true;
    }
    private float rawX;
    private float rawY;
    private float touchStartX;
    private float touchStartY;
    private int statusBarHeight;

    /**
     * attached must be set before polling starts because addSample checks it to decide whether to
     * redraw.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        startPolling();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        getContext().registerReceiver(screenReceiver, filter);
    }

    /**
     * Fixes the visible x range to exactly 60,000 and moves the view to the newest download sample
     * (set 1), then notifies the data and chart so they redraw.
     */
    private void refreshChart() {
        chart.setVisibleXRangeMaximum(60 * 1000);
        chart.setVisibleXRangeMinimum(60 * 1000);
        ILineDataSet set = chartData.getDataSetByIndex(1);
        if (set != null) {
            float lastTime = set.getEntryForIndex(set.getEntryCount() - 1).getX();
            chart.moveViewToX(lastTime);
        }
        chartData.notifyDataChanged();
        chart.notifyDataSetChanged();
    }

    /**
     * Starts a chain only when none exists or the existing one is disposed. It is called
     * from attach, screen on and visibility changes, and this check keeps those calls from
     * stacking chains.
     */
    private void startPolling() {
        if (pollingDisposable == null||pollingDisposable.isDisposed()) {
            com.orhanobut.logger.Logger.d("startPolling");
            pollingDisposable =  Flowable.interval(1L, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.io())
                    .onBackpressureDrop()
                    .map(new Function<Long, List<UsageFragment.NamedValue>>() {
                        @Override
                        public List<UsageFragment.NamedValue> apply(Long tick) {
                            List<UsageFragment.NamedValue> usageRows;
                            // stopPolling clears the baselines on the main thread.
                            synchronized (lastTraffic) {
                                getCurrentUsage();
                                usageRows = getList();
                            }
                            Collections.sort(usageRows, usageComparator);
                            return usageRows;
                        }
                    })
                    .onErrorReturn(ignored -> null)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            com.orhanobut.logger.Logger.e(e, "错误");
                        }

                        @Override
                        public void onNext(Object o) {
                            updateList((List)o);
                        }
                    });
        }
    }

    /**
     * Exceptions from unregisterReceiver are swallowed so that detaching always reaches attached =
     * false.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPolling();
        try {
            getContext().unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        com.orhanobut.logger.Logger.d("detached");
        attached = false;
    }

    /**
     * In floating mode, touches at or below the list's top edge are taken by this container, so
     * they drag the window instead of scrolling the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float location = recyclerView.getY();
        return floating && event.getY() >= location || super.onInterceptTouchEvent(event);
    }

    public WindowManager.LayoutParams getWMParams() {
        return layoutParams;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
        applyFloatingStyle();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                dismissFloating();
                break;
            case R.id.show_chart:
                // The button's alpha, 1 or 0.5, mirrors whether the chart is shown.
                chartVisible = !chartVisible;
                chart.setVisibility(chartVisible ? VISIBLE : GONE);
                view.setAlpha(chartVisible ? 1f : 0.5f);
                break;
            case R.id.go_to_main:
                MainActivity.start(getContext());
                dismissFloating();
                break;
        }
    }

    /**
     * Removes the view when it is floating, without checking attached, unlike removeFromWindow;
     * an embedded view was never added to the window manager.
     */
    private void dismissFloating() {
        if (windowManager != null && floating) {
            windowManager.removeView(this);
        }
    }

    /**
     * Floating mode uses the darker translucent background, disables nested scrolling, lifts the
     * touch block and shows the close button; embedded mode reverses each of these.
     */
    private void applyFloatingStyle() {
        if (floating) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darker_trans_bg));
            recyclerView.setNestedScrollingEnabled(false);
            touchBlocker.setBlocking(false);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            recyclerView.setNestedScrollingEnabled(true);
            touchBlocker.setBlocking(true);
            closeButton.setVisibility(View.GONE);
        }
    }
    /**
     * One row per UID with a positive delta this tick, named by the label from packageResolver.
     * The order follows uidTraffic's keys until the caller sorts it.
     */
    public List<UsageFragment.NamedValue> getList() {
        ArrayList<UsageFragment.NamedValue> list = new ArrayList<>();
        for (int i = 0; i < uidTraffic.size(); i++) {
            int key = uidTraffic.keyAt(i);
            String name = packageResolver.getUidInfo(key, true).label.toString();
            list.add(new UsageFragment.NamedValue(name, uidTraffic.get(key)));
        }
        return list;

    }

    /**
     * Preferred path: on API M and above, when the check with READ_PHONE_STATE passes, totals come
     * from usageHelper. If that yields no entries or throws, the per-UID counter
     * path below is used instead.
     */
    private void getCurrentUsage() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&permissions.dispatcher.PermissionUtils.hasSelfPermissions(getContext(),new String[]{Manifest.permission.READ_PHONE_STATE})) {
            try {
                long end = System.currentTimeMillis();
                // Aligns start to a 10-minute grid counted from the base time. With a base of 0
                // and end = 1,234,567, the remainder is 34,567, so start = 1,200,000.
                long start = end - (end - AppUtils.getBaseTime()) % (10 * DateUtils.MINUTE_IN_MILLIS);
                SparseArrayCompat<AppTrafficEntry> trafficSummary = new SparseArrayCompat<>();
                usageHelper.collectTraffic(start, end, trafficSummary);
                if(trafficSummary.size()>0) {
                    uidTraffic.clear();
                    for (int i = 0; i < trafficSummary.size(); i++) {
                        int uid = trafficSummary.valueAt(i).uid;
                        long currentTotal = trafficSummary.valueAt(i).getTotalBytes();
                        long previousTotal = lastTraffic.get(uid);

                        // A delta is stored only when a previous total exists and the counter
                        // grew. For example, a previous total of 5,000 and a current one of 7,500
                        // record 2,500.
                        if (previousTotal > 0) {
                            long usage = currentTotal - previousTotal;
                            if (usage > 0) {
                                uidTraffic.put(uid, usage);
                            }
                        }

                        lastTraffic.put(uid, currentTotal);
                    }
                    return;
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Fallback path: reads the receive and transmit counters for every known UID.
        ArrayList<Integer> uids = getAllUids();
        uidTraffic.clear();
        for (Integer uid : uids) {
            long currentTotal = CustomTrafficStats.getUidRxBytes(uid) + CustomTrafficStats.getUidTxBytes(uid);
            // UIDs whose counters are zero are skipped entirely and get no baseline.
            if (currentTotal > 0) {
                long previousTotal = lastTraffic.get(uid);
                if (previousTotal > 0) {
                    long usage = currentTotal - previousTotal;
                    if (usage > 0) {
                        uidTraffic.put(uid, usage);
                    }
                }
                lastTraffic.put(uid, currentTotal);
            }
        }
    }

    /**
     * Each pinch multiplies scaleFactor, which is clamped to the range 0.1 to 5.0.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            invalidate();
            return true;
        }
    }
    /**
     * Makes the view a non-focusable overlay that lets touches outside it pass through. The window
     * type depends on API level because API O and above require TYPE_APPLICATION_OVERLAY.
     */
    private void setupLayoutParams() {
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        getLayoutParams().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getLayoutParams().type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            getLayoutParams().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        getLayoutParams().width = width;
        getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getLayoutParams().gravity = Gravity.LEFT | Gravity.TOP;
        getLayoutParams().format = PixelFormat.RGBA_8888;
        getLayoutParams().alpha = 1;
        statusBarHeight = DisplayUtils.getStatusBarHeight(this.getContext());
        // Centres the window horizontally and places it a quarter of the way down the screen,
        // above the status bar offset. On a 1080x1920 screen, x = (1080 - 864) / 2 = 108.
        getLayoutParams().x = (displayMetrics.widthPixels - width) / 2;
        getLayoutParams().y = displayMetrics.heightPixels / 4 - statusBarHeight;
    }

    private void initWindowManager() {
        windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = getDisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    public DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = getContext().getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }
        return layoutParams;
    }
    /**
     * Polling runs only while the window is visible; any other visibility value stops it.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        com.orhanobut.logger.Logger.d("onWindowVisibilityChanged:"+visibility);
        if(visibility==VISIBLE){
            startPolling();
        }else stopPolling();
    }
   /**
    * UIDs come from the names of entries in /proc/uid_stat/, each parsed as an int. If that
    * directory cannot be listed, the UID list from CustomTrafficStats is used, keeping only UIDs
    * above 0.
    */
   public ArrayList<Integer> getAllUids(){
       File path = new File("/proc/uid_stat/");
       String[] uidStrArray = path.list();
       ArrayList<Integer> uidList=new ArrayList<Integer>();
       if (uidStrArray != null) {
           for (String s : uidStrArray) {
               int uid = Integer.parseInt(s);
               uidList.add(uid);
           }
       }else{
           int[] uids = CustomTrafficStats.getUidList();
           int length = uids != null ? uids.length : 0;
           for(int i = 0; i < length; i++) {
               int uid = uids[i];
               if(uid > 0) {
                   uidList.add(uid);
               }
           }
       }
       return uidList;
   }

    /**
     * Writes the positions computed in onTouchEvent straight into the overlay's params and applies
     * them while the view is floating; an embedded view has no overlay window to move.
     */
    private void updateFloatingPosition() {
        layoutParams.x = (int) (rawX - touchStartX);
        layoutParams.y = (int) (rawY - touchStartY);
        if (floating) windowManager.updateViewLayout(this, layoutParams);
    }

}
