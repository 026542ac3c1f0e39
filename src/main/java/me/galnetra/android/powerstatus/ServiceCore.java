/*
 * Keeps one shared engine that samples network byte counters and turns the differences into speed
 * and daily or monthly usage. It stores hourly totals in the database and shows the results in an
 * ongoing notification, a floating window, a speed chart and any bound clients. A host service
 * hands itself to attach, then calls onCreate, onStartCommand, onBind and onDestroy in lifecycle
 * order. onCreate must run first, because it builds the notification builder, the polling chain
 * and the floating window that every other path uses. Each sample reads the counters, records
 * deltas through recordTraffic, refreshes cached totals from the database and from system usage
 * statistics, then hands a TrafficInfo to the notification and views. Broadcast receivers and
 * Messenger messages change shared state such as screen, network, hotspot, settings and ignored
 * uids, and they restart or stop polling in response.
 */
package me.galnetra.android.powerstatus;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.provider.ContentUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import ad.sffw.android.safafalkfj.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import me.galnetra.android.powerstatus.data.AppConfig;
import me.galnetra.android.powerstatus.data.AppDatabase;
import me.galnetra.android.powerstatus.data.AppInfoProperties;
import me.galnetra.android.powerstatus.data.DailyTrafficRecord;
import me.galnetra.android.powerstatus.data.DailyUsage2Properties;

/**
 * Core logic shared by the services that host it.
 */
public class ServiceCore {
  /**
   * The one instance shared by every host service; attach creates it and onCreate overwrites it
   * with the instance being created.
   */
  private static ServiceCore sInstance;

  /**
   * Cap on a single-sample byte delta: 100 * 1024 * 1024 = 104,857,600 bytes. Larger deltas are
   * replaced by zero, which also keeps the speed within int range when getIconRes casts it.
   */
  private static final long MAX_SPEED = 100 * 1024 * 1024L;
  /**
   * Channel id shared by createNotificationChannel and every builder call, so the notification
   * always goes to the low-importance channel created here.
   */
  private static final String INNER_CHANNEL_ID = "speed";
  // configuration
  private boolean floatingInNotification;
  /**
   * When true on versions before Oreo, losing the network hides the notification and stops polling
   * (see updateNetworkState).
   */
  private boolean netWatch;
  /**
   * Ordered tokens such as speed, traffic, updown, netname, month and free; buildNotificationText
   * renders them in this order for the title, and infoPattern is used the same way for the body.
   */
  private String[] titlePattern;
  private String[] infoPattern;
  private boolean floatingEnabled;
  private boolean customIconEnabled;
  private boolean speedIconEnabled;
  /**
   * Read from isSystemApiEnabled; when set, daily and monthly figures come from system usage
   * statistics instead of the database, and the free token is rendered.
   */
  private boolean systemApiEnabled;
  private boolean isIconHidden;
  /**
   * Chooses whether the ignored uid set is passed to the daily usage query; includeIgnoredMonth
   * does the same for the month query.
   */
  private boolean includeIgnoredUids;
  private boolean includeIgnoredMonth;
  private boolean lowPriority;
  private boolean hideOnLockScreen;
  // control
  private boolean notifyEnabled = true;

  /**
   * Reset to zero whenever updateHotspotState finds the hotspot off.
   */
  private long hotspotUpBase = 0;
  private long hotspotDownBase = 0;
  /**
   * Readings from the previous sample: the sum of both totals, the getTotalTxBytes reading, the
   * getTotalRxBytes reading and the sum of both mobile readings. Zero means no reading yet, so the
   * first sample after process start gives zero deltas. They survive restartPolling, so the first
   * sample after a restart measures the whole gap.
   */
  private long lastSumBytes = 0;
  private long lastTxBytes = 0;
  private long lastRxBytes = 0;
  private long lastMobileSum = 0;
  /**
   * True when the next showNotification must call startForeground; showNotification clears it,
   * while stopForegroundService and onStartCommand set or clear it as the foreground state
   * changes.
   */
  private boolean needsForeground = true;
  /**
   * Uids of apps marked ignored. loadIgnoredUids fills it, setUidIgnored and packageReceiver edit
   * it, usage queries receive it and the free token counts it.
   */
  private final Set<Integer> ignoredUids = new HashSet<>(10);

  private Service service;
  private Handler mainHandler;

  /**
   * Set when the screen turns off, so the first sample after polling resumes shows zero speed;
   * that sample's bytes are still recorded.
   */
  boolean skipNextSample = false;
  /**
   * Messengers added by what 1 and removed by what 2; each sample sends them a what 3 message
   * carrying the up and down deltas.
   */
  List<Messenger> clients = new CopyOnWriteArrayList<>();
  /**
   * Binder target returned by onBind; incoming messages are dispatched by MessageHandler.
   */
  final Messenger messenger = new Messenger(new MessageHandler());
  private boolean isScreenOff = false;
  /**
   * Set to 1 when the network drops while the screen is off, and back to 0 when updateNetworkState
   * sees the network again.
   */
  private int pendingFloatingMode = 0;
  /**
   * Samples since the last hourly-record save, cycling from 1 to 5. recordTraffic saves at 5, and
   * the usage-statistics stage queries only when it reads 1.
   */
  private int sampleCount = 0;
  /**
   * Sum of today's start millis and the current hour, so it changes every hour; -1 forces
   * refreshDayTotals to reread the database on the next sample.
   */
  private long lastDayKey = -1;
  /**
   * Database totals for today and for the billing month, without the live currentRecord, which is
   * added on top in each sample.
   */
  private long dayTotalSum = 0;
  private long dayMobileSum = 0;
  private long monthTotalSum = 0;
  private long monthMobileSum = 0;
  private boolean isNetworkConnected = true;
  private boolean wifiConnected;
  private String wifiSsid = "";
  private boolean isHotspotOn;

  private FloatingWindowController floatingWindow;
  private Method wifiApMethod;
  /**
   * Hourly row being built in memory; it is saved every fifth sample, when the hour changes and
   * when polling stops.
   */
  private DailyTrafficRecord currentRecord;
  private Notification.Builder notificationBuilder;
  /**
   * Latest system usage snapshots for today and for the billing month. The usage-statistics stage
   * replaces them and later samples read them; both are null until the first query returns.
   */
  private UsageStatsFetcher.TrafficSnapshot lastDayTraffic;
  private UsageStatsFetcher.TrafficSnapshot lastMonthTraffic;
  private AppUsageView speedChart;
  private NotificationManager notificationManager;
  /**
   * One Bundle reused for every client message and overwritten on each sample.
   */
  private Bundle messageBundle;
  private UsageStatsFetcher trafficQuery;
  /**
   * Subscriber of the running sampling chain; restartPolling and stopPolling call its dispose method
   * before a new chain is built or when sampling stops.
   */
  private DisposableSubscriber pollingSubscription;
  private StatusIconRenderer iconFactory;

  private ServiceCore(Service service) {
    this.service = service;
  }

  /**
   * Returns the shared instance, creating it on first use with double-checked locking. When a
   * different service attaches, the previous host is told to stopSelf and the instance is rebound
   * to the new one, so only one host drives the engine while all counters, settings and views
   * carry over.
   */
  public static ServiceCore attach(Service service) {
    if (sInstance == null) {
      synchronized (ServiceCore.class) {
        if (sInstance == null) {
          sInstance = new ServiceCore(service);
        }
      }
    }

    if (sInstance.service != service) {
      // old service should not be run any more, destroy it
      sInstance.service.stopSelf();
      synchronized (sInstance) {
        sInstance.service = service;
      }
    }
    return sInstance;
  }

  /**
   * Null until attach or onCreate has run.
   */
  public static ServiceCore getInstance() {
    return sInstance;
  }

  public boolean isIconHidden() {
    return isIconHidden;
  }

  /**
   * Refreshes isHotspotOn through reflection; when the hotspot is off, the hotspot byte bases are
   * reset to zero.
   */
  private void updateHotspotState() {
    isHotspotOn = isHotspotEnabled();
    if (!isHotspotOn) {
      hotspotUpBase = hotspotDownBase = 0;
    }
    Logger.d("Hotspot：" + isHotspotOn);
  }

  /**
   * Sends ACTION_STOP to the host class picked by AppUtils.getServiceClass; onStartCommand then
   * marks the service paused and shuts it down.
   */
  public static void stop(Context context) {
    Intent intent = createIntent(context);
    intent.setAction("me.galnetra.android.powerstatus.action.ACTION_STOP");
    startServiceIntent(context, intent);
  }

  /**
   * 封装startService方法，判断系统版本
   * {@see startServiceIntent}
   * @param context
   * @param intent
   * @param checkOnForground
   */
  private static void startServiceCompat(Context context, Intent intent, boolean checkOnForground) {
    // Only on Oreo and later does the intent carry KEY_IS_FORCE_FOREGROUND, which makes
    // onStartCommand put the service in the foreground with the builder's current notification.
    if (AppUtils.isOreoOrLater()) {
      intent.putExtra("me.galnetra.android.powerstatus.extra.KEY_IS_FORCE_FOREGROUND", true);
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * 封装startService方法，判断系统版本
   * @param context
   * @param intent
   */
  private static void startServiceIntent(Context context, Intent intent) {
    startServiceCompat(context, intent, false);
  }

  /**
   * 启动后台服务
   * @param context
   * @param checkOnForce
   */
  public static void startService(Context context, boolean checkOnForce) {
    startServiceCompat(context, createIntent(context), checkOnForce);
  }

  public static void start(Context context) {
    startService(context, false);
  }

  /**
   * ACTION_SHOW_FLOATING_WINDOW reaches showFloatingWindowIfAllowed through onStartCommand.
   */
  public static void showFloatingWindow(Context context) {
    Intent intent = createIntent(context);
    intent.setAction("me.galnetra.android.powerstatus.action.ACTION_SHOW_FLOATING_WINDOW");
    startServiceIntent(context, intent);
  }

  /**
   * Every intent targets the class returned by AppUtils.getServiceClass, so actions reach
   * whichever host is configured.
   */
  private static Intent createIntent(Context context) {
    return new Intent(context, AppUtils.getServiceClass(context));
  }

  /**
   * Cancels every job of this app on Lollipop and later. showNotification calls it, so a job
   * scheduled by hideNotification does not outlive the next shown notification.
   */
  public static void cancelJobs(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService
          (Context.JOB_SCHEDULER_SERVICE);
      if (jobScheduler != null) {
        jobScheduler.cancelAll();
      }
    }
  }

  /**
   * Replaces any existing job with job id 1 for MyJobService. Nougat and later get a one-shot job
   * with at least 5000 ms latency; Lollipop to Marshmallow get a periodic job every 5 * 60 * 1000
   * = 300000 ms. Exceptions from schedule are swallowed.
   */
  public static void scheduleJob(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService
          (Context.JOB_SCHEDULER_SERVICE);
      if (jobScheduler != null) {
        jobScheduler.cancelAll();
        JobInfo jobInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          jobInfo = new JobInfo.Builder(1, new ComponentName(context, MyJobService.class))
              .setMinimumLatency(5000)
              .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          jobInfo = new JobInfo.Builder(1, new ComponentName(context, MyJobService.class))
              .setPeriodic(5 * 60 * 1000)
              .build();
        }
        if (jobInfo != null) {
          try {
            int result = jobScheduler.schedule(jobInfo);
            Logger.d("Job Scheduler result:" + (result == JobScheduler.RESULT_SUCCESS));
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Matches exactly the actions handled by stateReceiver; the hotspot action is given as a literal
   * string.
   */
  public static IntentFilter createStateFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
    return filter;
  }

  /**
   * Before Marshmallow the filter has no actions and matches nothing, which fits loadIgnoredUids
   * and setUidIgnored, since ignored uids are only maintained from Marshmallow on.
   */
  public static IntentFilter createPackageFilter() {
    IntentFilter filter = new IntentFilter();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      filter.addAction(Intent.ACTION_PACKAGE_ADDED);
      filter.addDataScheme("package");
    }
    return filter;
  }

  private String getString(int resId) {
    return service.getString(resId);
  }

  /**
   * Rereads only the preference named by key and applies it to the running engine. Several
   * branches use floatingWindow, so this must not be called before onCreate has run
   * initFloatingWindow. key must be non-null once the TextUtils checks fail, because the later
   * prefix and equals checks call methods on it.
   */
  public void onSettingChanged(String key) {
    Logger.d(key);
    if (TextUtils.equals(key, "KEY_NOTI_TITLE_PATTERN")) {
      titlePattern = AppPreferences.getNotiTitlePattern(service);
    } else if (TextUtils.equals(key, "KEY_NOTI_INFO_PATTERN")) {
      infoPattern = AppPreferences.getNotiInfoPattern(service);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_hide_on_noti))) {
      lowPriority = AppPreferences.isHideOnStatus(service);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_hide_on_lock_screen))) {
      hideOnLockScreen = AppPreferences.getBooleanByRes(service, R.string.pref_key_hide_on_lock_screen, false);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_floating_window_in_notification))) {
      floatingInNotification = AppPreferences.getBooleanByRes(service, R.string.pref_key_floating_window_in_notification, false);
      // Turning the option off shows the notification at once instead of waiting for the next
      // sample.
      if (!floatingInNotification) {
        showNotification();
      }
    } else if (TextUtils.equals(key, getString(R.string.pref_key_make_icon_hidden))) {
      isIconHidden = AppPreferences.getBooleanByRes(service, R.string.pref_key_make_icon_hidden, false);
      // A NotificationListener host resyncs its active notifications, showing them when the icon
      // is no longer hidden.
      if(service instanceof NotificationListener) {
        ((NotificationListener) service).syncActiveNotifications(!isIconHidden);
      }
    } else if (TextUtils.equals(key, getString(R.string.pref_key_net_watch))) {
      netWatch = AppPreferences.getBooleanByRes(service, R.string.pref_key_net_watch, false);
      // Reevaluates network state immediately, so switching net watch hides or shows the
      // notification now.
      updateNetworkState();
    } else if (TextUtils.equals(key, getString(R.string.pref_key_icon_presentation_speed))) {
      speedIconEnabled = AppPreferences.getBooleanByRes(service, R.string.pref_key_icon_presentation_speed, false);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_watch_in_background))) {
      updateNetworkState();
    } else if (TextUtils.equals(key, getString(R.string.pref_key_show_in_settings))) {
      boolean show = AppPreferences.getBooleanByRes(service, R.string.pref_key_show_in_settings, false);
      // Only the switch to on acts here: the floating view is hidden, because notification clicks
      // now open MainActivity instead of showing it.
      if (show) {
        floatingWindow.hideFloatingView();
      }
    } else if (TextUtils.equals(key, getString(R.string.pref_key_show_floating))) {
      floatingEnabled = AppPreferences.getBooleanByRes(service, R.string.pref_key_show_floating, false);
      if (floatingEnabled) {
        enableFloatingWindow();
      } else {
        floatingWindow.hideSpeedLayout();
      }
    } else if (TextUtils.equals(key, getString(R.string.pref_key_reset_floating_window_position))) {
      floatingWindow.resetSpeedLayout();
    } else if (TextUtils.equals(key, getString(R.string.pref_key_speed_chart))) {
      boolean useSpeedMeter = AppPreferences.getBooleanByRes(service, R.string.pref_key_speed_chart, false);
      floatingWindow.setUpSpeedShow(useSpeedMeter);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_fixed_size_window))) {
      boolean fixed = AppPreferences.getBooleanByRes(service, R.string.pref_key_fixed_size_window, false);
      floatingWindow.setFixed(fixed);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_floating_above_status))) {
      boolean above = AppPreferences.getBooleanByRes(service, R.string.pref_key_floating_above_status, true);
      floatingWindow.setAboveStatus(above);
    } else if (TextUtils.equals(key, "KEY_FLOATING_BG_COLOR")) {
      int color = AppPreferences.getFloatingBgColor(service);
      floatingWindow.setBackgroundColor(color);
    } else if (TextUtils.equals(key, "KEY_FLOATING_TEXT_COLOR")) {
      int color = AppPreferences.getFloatingTextColor(service);
      floatingWindow.setTextColor(color);
    } else if (TextUtils.equals(key, "KEY_FLOATING_BG_RADIUS")) {
      int radius = AppPreferences.getFloatingBgRadius(service);
      floatingWindow.setBackgroundRadius(radius);
    } else if (TextUtils.equals(key, "KEY_FLOATING_SCALE")) {
      float scale = AppPreferences.getFloatingScale(service);
      floatingWindow.setWindowScale(scale);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_data_unit))) {
      String defaultValue = getString(R.string.default_data_unit_value);
      String value = AppPreferences.getStringByRes(service, R.string.pref_key_data_unit, defaultValue);
      // Any stored value other than the default selects mode 1; these AppUtils fields are static,
      // so the change applies to every size formatted afterwards.
      AppUtils.unitMode = value.equals(defaultValue) ? 0 : 1;
    } else if (TextUtils.equals(key, getString(R.string.pref_key_use_bit_measure))) {
      String defaultValue = getString(R.string.default_use_bits_value);
      String value = AppPreferences.getStringByRes(service, R.string.pref_key_use_bit_measure, defaultValue);
      AppUtils.useBits = value.equals(defaultValue) ? 0 : 1;
    } else if (TextUtils.equals(key, "KEY_FLOATING_TEXT_ALIGNMENT")) {
      int gravity = AppPreferences.getFloatingTextAlignment(service);
      floatingWindow.setChildrenAlignment(gravity);
    } else if (TextUtils.equals(key, getString(R.string.pref_key_show_floating_system_ui_vertical)) ||
        TextUtils.equals(key, getString(R.string.pref_key_show_floating_system_ui_horizontal))) {
      floatingWindow.refreshSystemUi();
    } else if (TextUtils.equals(key, getString(R.string.pref_key_quick_setting))) {
      customIconEnabled = AppPreferences.getBooleanByRes(service, R.string.pref_key_quick_setting, false);
    } else if (key.startsWith("KEY_MONTH_DATA_OFFSET")) {
      refreshMonthOffset();
    } else if (key.equals("KEY_MONTH_START_DAY")) {
      monthStartDay = AppPreferences.getMonthStartDay(service);
      // A new start day changes the billing window, so lastDayKey is invalidated and month totals
      // are recomputed on the next sample.
      lastDayKey = -1;
    } else if (key.equals(getString(R.string.pref_key_notification_month))) {
      this.systemApiEnabled = AppPreferences.isSystemApiEnabled(service);
    } else if (key.equals(getString(R.string.pref_key_filter_ignored_uids))) {
      this.includeIgnoredUids = AppPreferences.getBooleanByRes(service, R.string.pref_key_filter_ignored_uids, true);
      lastDayKey = -1;
    } else if (key.equals(getString(R.string.pref_key_filter_ignored_uids_in_month))) {
      this.includeIgnoredMonth = AppPreferences.getBooleanByRes(service, R.string.pref_key_filter_ignored_uids_in_month, true);
      lastDayKey = -1;
    }
  }

  /**
   * Integer.MIN_VALUE is the default MessageHandler uses when no uid was sent, so such messages
   * are ignored, as are all calls before Marshmallow. Setting sampleCount to 0 makes the next
   * recordTraffic raise it to 1, which triggers a fresh usage query with the updated set.
   */
  private void setUidIgnored(int uid, boolean ignore) {

    if (uid != Integer.MIN_VALUE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Logger.d(uid + " 切换: " + ignore);
      if (ignore) {
        ignoredUids.add(uid);
      } else {
        ignoredUids.remove(uid);
      }
      sampleCount = 0; // 刷新今日流量
    }
  }

  private static final String TAG = "ServiceCore";
  private int monthStartDay = 1;

  /**
   * Loads every setting, prepares the notification channel, the builder and the floating window,
   * and starts sampling. For a paused service, stopSelf is only a request, and the rest of this
   * method still runs.
   */
  public void onCreate() {
    Logger.d("onCreate");
    sInstance = this;
    mainHandler = new Handler(Looper.getMainLooper());
    if (AppPreferences.isServicePaused(service)) {
      service.stopSelf();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      loadIgnoredUids();
    }
    iconFactory = new StatusIconRenderer(service);
    trafficQuery = new UsageStatsFetcher(service);

    titlePattern = AppPreferences.getNotiTitlePattern(service);
    infoPattern = AppPreferences.getNotiInfoPattern(service);
    lowPriority = AppPreferences.isHideOnStatus(service);
    hideOnLockScreen = AppPreferences.getBooleanByRes(service, R.string.pref_key_hide_on_lock_screen, false);
    floatingInNotification = AppPreferences.getBooleanByRes(service, R.string.pref_key_floating_window_in_notification, false);
    netWatch = AppPreferences.getBooleanByRes(service, R.string.pref_key_net_watch, false);
    floatingEnabled = AppPreferences.getBooleanByRes(service, R.string.pref_key_show_floating, false);
    customIconEnabled = AppPreferences.getBooleanByRes(service, R.string.pref_key_quick_setting, false);
    speedIconEnabled = AppPreferences.getBoolean(service, getString(R.string.pref_key_icon_presentation_speed), false);

    systemApiEnabled = AppPreferences.isSystemApiEnabled(service);
    monthStartDay = AppPreferences.getMonthStartDay(service);
    isIconHidden = AppPreferences.getBooleanByRes(service, R.string.pref_key_make_icon_hidden, false);
    notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    includeIgnoredUids = AppPreferences.getBooleanByRes(service, R.string.pref_key_filter_ignored_uids, true);
    includeIgnoredMonth = AppPreferences.getBooleanByRes(service,
        R.string.pref_key_filter_ignored_uids_in_month, true);
    // Must come before any Oreo builder posts on INNER_CHANNEL_ID, since the platform needs the
    // channel to exist.
    createNotificationChannel();

    String defaultValue = getString(R.string.default_data_unit_value);
    String value = AppPreferences.getStringByRes(service, R.string.pref_key_data_unit, defaultValue);
    AppUtils.unitMode = value.equals(defaultValue) ? 0 : 1;
    defaultValue = getString(R.string.default_use_bits_value);
    value = AppPreferences.getStringByRes(service, R.string.pref_key_use_bit_measure, defaultValue);
    AppUtils.useBits = value.equals(defaultValue) ? 0 : 1;

    // Seeds network, Wi-Fi, month offset and hotspot state, so the first samples do not depend on
    // receivers having fired.
    isNetworkConnected = isNetworkAvailable();
    updateWifiInfo();
    refreshMonthOffset();
    updateHotspotState();

    Intent intent = createIntent(service);
    intent.setAction("me.galnetra.android.powerstatus.action.ACTION_NOTI_CLICKED");
    // Taps on the notification restart this service with ACTION_NOTI_CLICKED, which
    // onStartCommand handles.
    PendingIntent pending = PendingIntent.getService(service, 0,
        intent, 0);

    Notification.Builder builder;
    if (AppUtils.isOreoOrLater()) {
      builder = new Notification.Builder(service, INNER_CHANNEL_ID);
    } else {
      builder = new Notification.Builder(service);
    }
    builder.setContentIntent(pending);
    // 使得界面第一次started get
    builder.setWhen(System.currentTimeMillis() * 2);
    builder.setShowWhen(false);
    builder.setOngoing(true);
    notificationBuilder = builder;

    // updateNotification posts a notification with zero figures right away, and restartPolling
    // then discards the chain started just above and builds a fresh one. initFloatingWindow comes
    // last, so anything that uses floatingWindow or speedChart relies on this method having
    // finished.
    startPolling();
    updateNotification(new TrafficInfo());
    restartPolling();
    initFloatingWindow();
  }

  /**
   * Rebuilds ignoredUids from the AppConfig rows selected by the enabled property, mapping each
   * package name to its installed uid. Packages that are not installed are skipped after their
   * stack trace is printed.
   */
  private void loadIgnoredUids() {
    ignoredUids.clear();
    List<AppConfig> ignoreApps = ContentUtils.queryList(AppConfig.TABLE,
        AppConfig.class,
        ConditionGroup.clause(AppInfoProperties.enabled.eq(true)),
        null);

    PackageManager manager = service.getPackageManager();
    for (AppConfig ignoreApp : ignoreApps) {
      try {
        ApplicationInfo info = manager.getApplicationInfo(
            ignoreApp.packageName, PackageManager.GET_META_DATA);
        ignoredUids.add(info.uid);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Creates the low-importance speed channel without vibration, sound or badge; without a
   * NotificationManager nothing is created.
   */
  private void createNotificationChannel() {
    if (AppUtils.isOreoOrLater() && notificationManager != null) {
      NotificationChannel channel = new NotificationChannel(INNER_CHANNEL_ID,
          getString(R.string.speed_meter_channel_name), NotificationManager.IMPORTANCE_LOW);
      channel.enableVibration(false);
      channel.setSound(null, null);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }


  /**
   * Dispatches the actions sent by the static helpers, then always restarts polling and returns
   * START_STICKY. The exception is ACTION_STOP, which returns early with START_NOT_STICKY and
   * skips the restart.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d("onStartCommand" + intent);
    if (intent != null) {
      if ("me.galnetra.android.powerstatus.action.ACTION_STOP".equals(intent.getAction())) {
        // The paused flag is stored first, so a later onCreate stops the service again. A
        // NotificationListener host stops listening instead of stopping itself. A stop sent as a
        // foreground start must still enter the foreground before the service ends.
        AppPreferences.setServicePaused(service, true);
        if (intent.getBooleanExtra("me.galnetra.android.powerstatus.extra.KEY_IS_FORCE_FOREGROUND", false)) {
          service.startForeground(1, notificationBuilder.build());
        }
        floatingWindow.hideAll();
        if (service instanceof NotificationListener) {
          ((NotificationListener) service).stopListening();
        } else {
          service.stopSelf();
        }
        return Service.START_NOT_STICKY;
      } else if ("me.galnetra.android.powerstatus.action.ACTION_NOTI_CLICKED".equals(intent.getAction())) {

        if (AppPreferences.getBooleanByRes(service, R.string.pref_key_show_in_settings, false)) {
          MainActivity.start(service);
        } else {
          showFloatingWindowIfAllowed();
        }
      } else if ("me.galnetra.android.powerstatus.action.ACTION_SHOW_FLOATING_WINDOW".equals(intent.getAction())) {
        showFloatingWindowIfAllowed();
      } else if ("me.galnetra.android.powerstatus.action.ACTION_RESET_DATA".equals(intent.getAction())) {
        // Calls into FlowManager for AppDatabase, relaunches through LaunchAppActivity and kills
        // the process, so every in-memory counter and cached total goes with it.
        FlowManager.getDatabase(AppDatabase.class).
            reset(FlowManager.getContext());
        LaunchAppActivity.start(service);
        Process.killProcess(Process.myPid());
      }
      // startServiceCompat adds this extra only on Oreo and later; the service enters the
      // foreground here with the builder's current content.
      if (intent.getBooleanExtra("me.galnetra.android.powerstatus.extra.KEY_IS_FORCE_FOREGROUND", false)) {
        service.startForeground(1, notificationBuilder.build());
        needsForeground = false;
      }
    }
    restartPolling();
    return Service.START_STICKY;
  }

  public static void resetData(Context context) {
    Intent intent = createIntent(context);
    intent.setAction("me.galnetra.android.powerstatus.action.ACTION_RESET_DATA");
    ServiceCore.startServiceIntent(context, intent);
  }

  private int getCurrentHour() {
    final Calendar cal = Calendar.getInstance();
    return cal.get(Calendar.HOUR_OF_DAY);
  }

  /**
   * Adds one sample's deltas to the row for the current day and hour, loading that row from the
   * database on first use or creating and inserting it. totalDelta goes to totalBytes and
   * mobileDelta to mobileBytes. Example: when sampleCount is 5 the row is saved and the count goes
   * to 0 and then 1, so rows are written once every five samples as well as at hour changes.
   */
  private synchronized void recordTraffic(long totalDelta, long mobileDelta) {
    // 记录每日小时数据
    long currentDate = AppUtils.getDayStartMillis();
    int currentHour = getCurrentHour();
    if (currentRecord == null) {

      currentRecord = ContentUtils.querySingle(DailyTrafficRecord.TABLE,
          DailyTrafficRecord.class,
          ConditionGroup.clause(DailyUsage2Properties.date.eq(currentDate))
              .and(DailyUsage2Properties.hour.eq(currentHour)),
          null);

      if (currentRecord == null) {
        currentRecord = new DailyTrafficRecord(currentDate, currentHour);
        saveRecord();
      }
    }
    // 日期或者小时数变更，保存之前的数据，重建
    if (currentRecord.getDate() != currentDate || currentRecord.getHour() != currentHour) {
      // The finished row is saved before the new one starts, so bytes of the previous hour are
      // kept; the new row is not inserted until its first save.
      saveRecord();
      currentRecord = new DailyTrafficRecord(currentDate, currentHour);
    }
    currentRecord.setTotalBytes(currentRecord.getTotalBytes() + totalDelta);
    currentRecord.setMobileBytes(currentRecord.getMobileBytes() + mobileDelta);
    if (sampleCount == 5) {
      saveRecord();
      sampleCount = 0;
    }
    sampleCount++;
  }

  /**
   * Updates when the row already exists and inserts otherwise; callers must make sure
   * currentRecord is non-null.
   */
  private synchronized void saveRecord() {
    if (currentRecord.exists()) {
      currentRecord.update();
    } else {
      currentRecord.insert();
    }
  }

  /**
   * Only before Oreo with net watch on does a lost connection have effect: polling stops, and the
   * notification is suspended at once if the screen is on, otherwise pendingFloatingMode records
   * the state. Any other state resumes the notification and polling. Requires floatingWindow to
   * exist.
   */
  private void updateNetworkState() {

    isNetworkConnected = isNetworkAvailable();
    boolean shouldBeGone = netWatch && !AppUtils.isOreoOrLater();
    if (shouldBeGone && !isNetworkConnected) {
      if (!isScreenOff) {
        suspendNotification();
      } else {
        pendingFloatingMode = 1;
      }
      stopPolling();
    } else {
      pendingFloatingMode = 0;
      resumeNotification();
    }
    floatingWindow.setNetworkAvailable(isNetworkConnected);
  }

  /**
   * Rebuilds title and text from the patterns, then, unless the notification is suspended, applies
   * the time, visibility, icon and priority before showing or hiding it. The when stamp is reset
   * only when notifyCount is a multiple of 3, so it moves at most once per three updates.
   */
  private void updateNotification(TrafficInfo info) {
    if (info != null) {
      String title = buildNotificationText(info, titlePattern).toString().trim();
      String text = buildNotificationText(info, infoPattern).toString().trim();

      long speed = info.totalBytes;
      if (notifyEnabled) {
        if (notifyCount % 3 == 0) {
          notificationBuilder.setWhen(System.currentTimeMillis());
        }
        notifyCount++;
        notificationBuilder.setShowWhen(false);
        if (AppUtils.isOreoOrLater()) {
          notificationBuilder.setChannelId(INNER_CHANNEL_ID);
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (hideOnLockScreen) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
          } else {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
          }
        }
        // Older versions, and Marshmallow devices matched by the AppUtils device check, get a
        // resource icon from SizeIconMapper; newer versions can get a bitmap drawn from the up and
        // down deltas.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          notificationBuilder.setSmallIcon(getIconRes(speed));
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
            && AppUtils.isSamsungDevice()) {
          notificationBuilder.setSmallIcon(getIconRes(speed));
        } else {
          if (speedIconEnabled || customIconEnabled) {
            notificationBuilder.setSmallIcon(Icon.createWithBitmap(iconFactory.renderIcon(info.upBytes, info.downBytes, customIconEnabled)));
          } else {
            notificationBuilder.setSmallIcon(getIconRes(speed));
          }
        }

        if (lowPriority) {
          notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        } else {
          notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          // The tile receives the same total speed as the notification, on Nougat and later.
          MyQSTileService.sendSpeed(service, speed);
        }

        // Before Oreo, with the floating window in the notification, the notification is hidden
        // instead; on Oreo and later it is always shown through startForeground.
        if (floatingInNotification && !AppUtils.isOreoOrLater()) {
          hideNotification();
        } else {
          showNotification();
        }
      }
    }
  }

  /**
   * Appends one segment per token, each ending in two spaces that the caller trims; unknown tokens
   * add nothing. Traffic segments use the two daily values: dayMobileBytes is shown as the data
   * figure, and dayTotalBytes - dayMobileBytes, clamped at zero, as the WLAN figure. Example: total
   * 500 MB and mobile 120 MB show 120 MB and 380 MB.
   */
  private StringBuilder buildNotificationText(TrafficInfo info, String[] pattern) {
    StringBuilder contentBuilder = new StringBuilder();
    for (String s : pattern) {
      switch (s) {
        case "speed":
          contentBuilder.append(getString(R.string.total_speed_prefix))
              .append(AppUtils.formatSize(AppUtils.toDisplayBits(info.totalBytes), true))
              .append(AppUtils.getSpeedUnit())
              .append("  ");
          break;
        case "traffic":
          long customWifiSize = info.dayTotalBytes - info.dayMobileBytes;
          if (customWifiSize < 0) {
            customWifiSize = 0;
          }
          contentBuilder.append(getString(R.string.traffic_prefix))
              .append(" ")
              .append(AppUtils.formatSizeDefault(info.dayMobileBytes))
              .append(" ")
              .append(getString(R.string.custom_wlan_prefix))
              .append(" ")
              .append(AppUtils.formatSizeDefault(customWifiSize))
              .append("  ");
          break;
        case "traffic_wifi":
          customWifiSize = info.dayTotalBytes - info.dayMobileBytes;
          if (customWifiSize < 0) {
            customWifiSize = 0;
          }
          contentBuilder.append(getString(R.string.custom_wlan_prefix))
              .append(" ")
              .append(AppUtils.formatSizeDefault(customWifiSize))
              .append("  ");
          break;
        case "traffic_data":
          contentBuilder.append(getString(R.string.traffic_prefix))
              .append(" ")
              .append(AppUtils.formatSizeDefault(info.dayMobileBytes))
              .append("  ");
          break;
        case "updown":
          contentBuilder.append("↑")
              .append(AppUtils.formatSize(AppUtils.toDisplayBits(info.upBytes), true))
              .append(AppUtils.getSpeedUnit())
              .append(" ")
              .append("↓")
              .append(AppUtils.formatSize(AppUtils.toDisplayBits(info.downBytes), true))
              .append(AppUtils.getSpeedUnit())
              .append("  ");
          break;
        case "netname":
          // The counter advances on each rendering of the token, so Wi-Fi details refresh every
          // fifth rendering; with netname in both patterns, that happens more often than every
          // fifth sample.
          wifiCheckCount++;
          if (wifiConnected) {
            if (wifiCheckCount % 5 == 0) {
              updateWifiInfo();
            }
            contentBuilder.append(wifiSsid)
                .append(" ")
                .append(wifiSignalPercent)
                .append("%")
                .append("  ");
          } else {
            // 只有一张激活的sim卡时显示运营商
            if (getSimCount() == 1) {
              TelephonyManager manager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
              contentBuilder.append(manager.getNetworkOperatorName())
                  .append("  ");
            }
          }
          break;
        case "month":
          // Adds the per-month offset from preferences to the mobile month figure.
          contentBuilder.append(getString(R.string.month_short))
              .append(" ")
              .append(AppUtils.formatSizeDefault(info.monthMobileBytes + monthOffsetBytes))
              .append("  ");
          break;
        case "free":
          // Shows the number of ignored uids in parentheses, only while system usage statistics
          // are in use.
          if (systemApiEnabled) {
            int ignoredCount = ignoredUids == null ? 0 : ignoredUids.size();
            contentBuilder.append("(").append(ignoredCount).append(getString(R.string.count_unit)).append(")")
                .append("  ");
          }
      }
    }
    return contentBuilder;
  }

  private long wifiCheckCount = 0;
  private int wifiSignalPercent = 0;
  private long simCheckCount = 0;
  private long monthOffsetBytes = 0;
  /**
   * -1 until the first successful read; getSimCount rereads on every 20th call.
   */
  private int simCount = -1;

  //判断sim卡个数
  private int getSimCount() {
    // Example: a first call with READ_PHONE_STATE denied returns 0 and leaves simCount at -1, so
    // later calls keep retrying. Once granted, the count is cached and refreshed on each 20th
    // call, and that refresh call returns 0 if permission has since been lost. Below API 22 the
    // count is always 0, so no operator name is shown.
    simCheckCount++;
    boolean isRefresh = simCheckCount % 20 == 0;

    if (simCount == -1 || isRefresh) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        SubscriptionManager sm = (SubscriptionManager) service.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        if (ActivityCompat.checkSelfPermission(service, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          simCount = sm.getActiveSubscriptionInfoCount();
          return simCount;
        }
      } else {
        simCount = 0;
      }
      return 0;
    }

    return simCount;
  }

  private long notifyCount = 0;

  /**
   * Disables updates before hiding, so a sample already in the chain cannot show the notification
   * again.
   */
  private void suspendNotification() {
    notifyEnabled = false;
    hideNotification();
  }

  /**
   * Resumes only when net watch cannot hide the notification or the network is back; restarting
   * polling lets the next sample show it again.
   */
  private void resumeNotification() {
    if (!netWatch || isNetworkAvailable() || AppUtils.isOreoOrLater()) {
      notifyEnabled = true;
      restartPolling();
    }
  }

  /**
   * speed is at most MAX_SPEED (104,857,600), so the int cast cannot overflow.
   */
  private int getIconRes(long speed) {
    return SizeIconMapper.getIcon((int) speed);
  }

  /**
   * Builds a fresh chart, speed layout and controller, hiding any previous controller first; the
   * speed layout is shown only when the floating option is on. speedChart is shared with
   * updateSpeedChart and the screen handlers.
   */
  private void initFloatingWindow() {
    if (floatingWindow != null) {
      floatingWindow.hideAll();
    }

    speedChart = new AppUsageView(service);
    FloatingSpeedLayout speedLayout = new FloatingSpeedLayout(service);
    floatingWindow = new FloatingWindowController(service, speedChart);
    floatingWindow.setSpeedLayout(speedLayout);

    if (floatingEnabled) {
      enableFloatingWindow();
    }
  }

  /**
   * Updates SSID and signal only while the supplicant state is COMPLETED; otherwise the previous
   * values stay. With 100 levels the result is 0 to 99, and the expression keeps that number, so
   * level 73 becomes 73 percent.
   */
  private void updateWifiInfo() {
    WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifiManager.getConnectionInfo();
    if (info.getSupplicantState() == SupplicantState.COMPLETED) {
      wifiSsid = info.getSSID();
      int level = WifiManager.calculateSignalLevel(info.getRssi(), 100);
      wifiSignalPercent = (int) ((double) level / 100 * 100);
    }
  }


  /**
   * Set only on the first startPolling, so chart timestamps keep increasing across restarts.
   */
  private long startTime = -1;

  /**
   * Builds the sampling chain. The first stage reads counters and builds a TrafficInfo, the next
   * updates the notification and chart, the last refreshes system usage snapshots, and the
   * subscriber restarts polling after an error. Callers replace a running chain through
   * restartPolling, so only one chain updates the shared last-reading fields.
   */
  private void startPolling() {
    if (startTime == -1) {
      startTime = System.currentTimeMillis();
    }
    pollingSubscription = Flowable.interval(1, TimeUnit.SECONDS, Schedulers.io()).onBackpressureDrop().map(next -> {
      long mobileRxNow = CustomTrafficStats.getMobileRxBytes();
      long mobileTxNow = CustomTrafficStats.getMobileTxBytes();
      long totalRxNow = CustomTrafficStats.getTotalRxBytes();
      long totalTxNow = CustomTrafficStats.getTotalTxBytes();
      long totalSum = totalRxNow + totalTxNow;

      long mobileSum = mobileRxNow + mobileTxNow;
      long deltaSpeed = 0;
      long txDelta = 0;
      long rxDelta = 0;
      long mobileDelta = 0;
      // bytes may decrease
      if (lastSumBytes > 0 && totalSum >= lastSumBytes) {
        deltaSpeed = totalSum - lastSumBytes;
        if (deltaSpeed > MAX_SPEED) {
          deltaSpeed = 0;
        }
      }
      // upBytes later comes from this delta of the getTotalTxBytes reading, and downBytes from the
      // getTotalRxBytes delta below; neither is capped.
      if (lastTxBytes > 0 && totalTxNow >= lastTxBytes) {
        txDelta = totalTxNow - lastTxBytes;
      }

      if (lastRxBytes > 0 && totalRxNow >= lastRxBytes) {
        rxDelta = totalRxNow - lastRxBytes;
      }

      if (lastMobileSum > 0 && mobileSum >= lastMobileSum) {
        mobileDelta = mobileSum - lastMobileSum;
        if (mobileDelta > MAX_SPEED) {
          mobileDelta = 0;
        }
      }

      // Sent once per instance, when the mobile delta exceeds the total delta, with the device
      // model attached.
      if (deltaSpeed < mobileDelta && !errorReported) {
        CustomEvent event = new CustomEvent("speed error");
        event.putCustomAttribute("Model", Build.MODEL);
        Answers.getInstance().logCustom(event);
        errorReported = true;
      }

      // Recording happens before skipNextSample zeroes the display values, so bytes moved while
      // the screen was off still reach the hourly row unless they exceed MAX_SPEED.
      recordTraffic(deltaSpeed, mobileDelta);

      lastSumBytes = totalSum;
      lastTxBytes = totalTxNow;
      lastRxBytes = totalRxNow;
      lastMobileSum = mobileSum;

      // Runs after recordTraffic, so currentRecord is already the row for this hour when its bytes
      // are added below.
      refreshDayTotals();

      if (skipNextSample) {
        deltaSpeed = txDelta = rxDelta = 0;
        skipNextSample = false;
      }
      TrafficInfo info = new TrafficInfo();
      if (notifyEnabled) {
        // dayMobileBytes takes the mobile sums and dayTotalBytes the total sums; for the month,
        // monthMobileBytes is the mobile sum and monthTotalBytes the total. The live row is added
        // because refreshDayTotals leaves the current hour out of the month sums.
        info.dayMobileBytes = dayMobileSum;
        info.dayTotalBytes = dayTotalSum;
        info.monthMobileBytes = monthMobileSum;
        info.monthTotalBytes = monthTotalSum;

        if (currentRecord != null) {
          info.dayMobileBytes += currentRecord.getMobileBytes();
          info.dayTotalBytes += currentRecord.getTotalBytes();
          info.monthMobileBytes += currentRecord.getMobileBytes();
          info.monthTotalBytes += currentRecord.getTotalBytes();
        }
        info.totalBytes = deltaSpeed;
        info.upBytes = txDelta;
        info.downBytes = rxDelta;
      }

      // With system statistics on, the database figures are replaced by the last snapshots, or by
      // zeros before the first query. dayMobileBytes becomes mobile rx + tx, and dayTotalBytes adds
      // both Wi-Fi directions to it; monthTotalBytes keeps its database value.
      if (systemApiEnabled) {
        UsageStatsFetcher.TrafficSnapshot dayTraffic = lastDayTraffic;
        if (lastDayTraffic == null) {
          dayTraffic = new UsageStatsFetcher.TrafficSnapshot(0, 0);
        }
        info.dayMobileBytes = dayTraffic.mobileRxBytes + dayTraffic.mobileTxBytes;
        info.dayTotalBytes = dayTraffic.wifiRxBytes + info.dayMobileBytes + dayTraffic.wifiTxBytes;
        UsageStatsFetcher.TrafficSnapshot monthTraffic = lastMonthTraffic;
        if (lastMonthTraffic == null) {
          monthTraffic = new UsageStatsFetcher.TrafficSnapshot(0, 0);
        }

        info.monthMobileBytes = monthTraffic.mobileRxBytes + monthTraffic.mobileTxBytes;
      }

      if (floatingEnabled) {
        postFloatingUpdate(info.upBytes, info.downBytes);
      }

      // A client whose send fails is removed, and the loop stops for this sample because the list
      // was just changed; the remaining clients get the next sample.
      for (Messenger client : clients) {
        if (messageBundle == null) {
          messageBundle = new Bundle();
        }
        messageBundle.putLong("up", info.upBytes);
        messageBundle.putLong("down", info.downBytes);
        try {
          client.send(Message.obtain(null, 3, messageBundle));
        } catch (RemoteException e) {
          clients.remove(client);
          break;
        }
      }
      return info;
    }).onErrorReturn(throwable -> {
      return null;
    }).observeOn(AndroidSchedulers.mainThread()).map(trafficInfo -> {
      // The notification is skipped while suspended, but the chart always gets the sample.
      if (notifyEnabled) {
        updateNotification(trafficInfo);
      }
      updateSpeedChart(trafficInfo.upBytes, trafficInfo.downBytes);
      return trafficInfo;
    }).observeOn(Schedulers.io()).map(trafficInfo -> {
      // 每隔几次采样读取一次系统统计的今日和本月流量
      List<UsageStatsFetcher.TrafficSnapshot> latestSnapshots = null;
      // Queries system statistics only on samples where sampleCount is 1, which is once every five
      // samples, and only with phone-state access.
      if (systemApiEnabled && sampleCount == 1) {
        long start = System.currentTimeMillis();
        if (AppUtils.hasPhoneStateAccess(service)) {
          long dayStart = AppUtils.getDayStartMillis();
          Pair<Long, Long> monthRange = getMonthRange(monthStartDay);
          Observable<UsageStatsFetcher.TrafficSnapshot> query;
          // The month query runs only when a pattern shows month; otherwise a TrafficSnapshot
          // built from the two range bounds is used.
          if (hasMonthOption()) {
            if (includeIgnoredMonth) {
              query = trafficQuery.fetchTraffic(monthRange.first, monthRange.second, true, ignoredUids).toObservable();
            } else {
              query = trafficQuery.fetchTraffic(monthRange.first, monthRange.second, true, null).toObservable();
            }
          } else {
            query = Observable.just(new UsageStatsFetcher.TrafficSnapshot(monthRange.first, monthRange.second));
          }

          try {
            // Combines today's query and the month query into a two-element list, day first. A
            // failure is reported and leaves the previous snapshots in place.
            latestSnapshots = Observable.zip(
                trafficQuery.fetchTraffic(dayStart, System.currentTimeMillis(),
                    false,
                    includeIgnoredUids ? ignoredUids : null).toObservable(),
                query,
                (recentDay, monthSnapshot) -> {
                  List<UsageStatsFetcher.TrafficSnapshot> result = new ArrayList<>(2);
                  result.add(recentDay);
                  result.add(monthSnapshot);
                  return result;
                }
            ).blockingFirst();
          } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "startPolling: ", e);
          }

          Log.d(TAG, "读取系统总流量耗时：" + (System.currentTimeMillis() - start));
        }
      }
      if (latestSnapshots != null && latestSnapshots.size() > 0) {
        lastDayTraffic = latestSnapshots.get(0);
        lastMonthTraffic = latestSnapshots.get(1);
      }
      return trafficInfo;
    }).subscribeWith(new DisposableSubscriber() {

      @Override
      public void onComplete() {

      }

      @Override
      public void onNext(Object info) {
        onSample((TrafficInfo) info);
      }

      public void onSample(TrafficInfo info) {
        Log.d("ServiceCore", "onNext");
      }

      @Override
      public void onError(Throwable throwable) {
        Crashlytics.logException(throwable);
        dispose();
        Logger.e(throwable, "错误");
        restartPolling();
      }
    });
  }

  /**
   * Limits the speed error event to one report per instance.
   */
  private boolean errorReported = false;

  /**
   * Adds one entry to the up series (true) and one to the down series (false), both at
   * milliseconds since startTime. The down entry is constructed with up and then set to down, so
   * it ends up holding the down value.
   */
  private void updateSpeedChart(long up, long down) {
    long curTs = System.currentTimeMillis() - startTime;
    Log.d(TAG, "Speed time count: " + curTs);
    ScaledBarEntry upEntry = new ScaledBarEntry(curTs, up);
    upEntry.setTimestamp(curTs);
    upEntry.setValue(up);

    ScaledBarEntry downEntry = new ScaledBarEntry(curTs, up);
    downEntry.setTimestamp(curTs);
    downEntry.setValue(down);
    speedChart.addSample(upEntry, true);
    speedChart.addSample(downEntry, false);
  }

  /**
   * Rereads totals only when the hour key changes, so the database is queried once per hour or
   * after lastDayKey is reset. Example: at 14:xx the key is today's start millis plus 14; at 15:00
   * it becomes plus 15, and the next sample queries again.
   */
  private synchronized void refreshDayTotals() {
    long currentDate = AppUtils.getDayStartMillis();
    int currentHour = getCurrentHour();
    if (lastDayKey != (currentHour + currentDate)) {
      // 重读数据库
      lastDayKey = currentHour + currentDate;
      refreshMonthOffset();
      List<DailyTrafficRecord> usages = ContentUtils.queryList(DailyTrafficRecord.TABLE,
          DailyTrafficRecord.class,
          ConditionGroup.clause(DailyUsage2Properties.date.eq(currentDate))
              .and(DailyUsage2Properties.hour.lessThan(currentHour)),
          null);

      dayMobileSum = dayTotalSum = 0;
      for (DailyTrafficRecord usage : usages) {
        dayMobileSum += usage.getMobileBytes();
        dayTotalSum += usage.getTotalBytes();
      }

      Pair<Long, Long> monthRange = getMonthRange(monthStartDay);
      usages = ContentUtils.queryList(DailyTrafficRecord.TABLE,
          DailyTrafficRecord.class,
          ConditionGroup.clause(DailyUsage2Properties.date.greaterThanOrEq(monthRange.first)),
          null);

      // The month rows are selected by date against the range start; the current hour is skipped
      // because the live row is added on every sample.
      monthMobileSum = monthTotalSum = 0;
      for (DailyTrafficRecord usage : usages) {
        if (usage.getDate() == currentDate && usage.getHour() == currentHour) {
          // skip current hour
          continue;
        }
        monthMobileSum += usage.getMobileBytes();
        monthTotalSum += usage.getTotalBytes();
      }
    }
  }

  /**
   * Calendar.MONTH is zero-based, so the preference for January is looked up with month 0.
   */
  private void refreshMonthOffset() {
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int monthOfYear = cal.get(Calendar.MONTH);
    monthOffsetBytes = AppPreferences.getMonthDataOffset(service, year, monthOfYear);
  }


  /**
   * True when either pattern contains month; only then is the month usage query made.
   */
  private boolean hasMonthOption() {
    if (this.infoPattern != null) {
      for (int i = 0; i < infoPattern.length; i++) {
        String pattern = infoPattern[i];
        if ("month".equals(pattern)) {
          return true;
        }
      }
    }

    if (this.titlePattern != null) {
      for (int i = 0; i < titlePattern.length; i++) {
        String pattern = titlePattern[i];
        if ("month".equals(pattern)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns start and end millis of the current billing month. Start is local midnight on
   * monthStartDay of this month, or of the previous month when today is earlier; end is now.
   * Example: start day 15 on 10 January gives 15 December of the previous year. The calendar is
   * lenient, so a start day past the month's end rolls forward, and 31 in a 30-day month gives the
   * 1st of the next month.
   */
  public static Pair<Long, Long> getMonthRange(int monthStartDay) {

    Calendar calendar = GregorianCalendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int monthOfYear = calendar.get(Calendar.MONTH);
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    if (monthStartDay <= dayOfMonth) {
      // 设置成当前月
    } else {
      // 设置成上一个月
      monthOfYear--;
      if (monthOfYear < 0) {
        year--;
        monthOfYear = Calendar.DECEMBER;
      }
    }
    // clear resets the time fields, so the start falls at 00:00 local time.
    calendar.clear();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, monthStartDay);
    long startMillis = calendar.getTimeInMillis();
    long endMillis = System.currentTimeMillis();
    return new Pair<>(startMillis, endMillis);
  }

  /**
   * Posts to the main looper, so the floating window is only touched there, whatever thread runs
   * the sample.
   */
  private void postFloatingUpdate(long up, long down) {
    mainHandler.post(() -> {
      floatingWindow.updateSpeed(up, down);
    });
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager cm =
        (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
    return isConnected;
  }

  /**
   * On Marshmallow and later without overlay permission, CurrentUsageActivity opens instead. A
   * failure to show the layout ends in a toast posted to the main thread.
   */
  private void enableFloatingWindow() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(service)) {
      CurrentUsageActivity.start(service);
    } else {
      try {
        floatingWindow.showSpeedLayout();
      } catch (Exception e) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(service, R.string.toast_guide_settings, Toast.LENGTH_SHORT).show();
          }
        });
      }

    }
  }

  /**
   * Same permission check as enableFloatingWindow, but it shows the full floating view rather than
   * the speed layout.
   */
  private void showFloatingWindowIfAllowed() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(service)) {
      CurrentUsageActivity.start(service);
    } else {
      try {
        floatingWindow.showFloatingView();
      } catch (Exception ex) {
        Logger.e(ex, "Show float error");
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(service, R.string.toast_guide_settings, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  /**
   * Keeps ignoredUids in step with installs and removals. A fresh install reloads the whole set,
   * so a newly installed package already marked ignored gets its uid. A removal that is not part
   * of a replace drops its uid; replacements change nothing.
   */
  BroadcastReceiver packageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        Logger.d("Received " + intent.getAction());

        switch (intent.getAction()) {
          case Intent.ACTION_PACKAGE_ADDED:
            Uri uriAdd = intent.getData();
            String packNameAdd = uriAdd.getEncodedSchemeSpecificPart();
            int uidAdd = intent.getIntExtra(Intent.EXTRA_UID, Integer.MIN_VALUE);
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replacing) {
              loadIgnoredUids();
            }
            break;
          case Intent.ACTION_PACKAGE_REMOVED:
            Uri uriRemove = intent.getData();
            String packNameRemove = uriRemove.getEncodedSchemeSpecificPart();
            int uidRemove = intent.getIntExtra(Intent.EXTRA_UID, Integer.MIN_VALUE);
            boolean replacingUpgrading = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (ignoredUids != null) {
              if (!replacingUpgrading) {
                ignoredUids.remove(uidRemove);
              } else {
                // 在升级
                if (ignoredUids.contains(uidRemove)) {
                }
              }
            }
          default:
            break;
        }
      }
    }
  };

  /**
   * Handles the actions listed by createStateFilter. Screen changes stop or restart polling,
   * connectivity rechecks network and hotspot, Wi-Fi changes update the SSID and wifiConnected,
   * and the hotspot action rechecks the hotspot.
   */
  BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        Logger.d("Received " + intent.getAction());
        switch (intent.getAction()) {
          case Intent.ACTION_SCREEN_OFF:
            onScreenOff();
            break;
          case Intent.ACTION_SCREEN_ON:
            onScreenOn();
            break;
          case Intent.ACTION_USER_PRESENT:
            onUserPresent();
            break;
          case ConnectivityManager.CONNECTIVITY_ACTION:
            updateNetworkState();
            updateHotspotState();
            break;
          case WifiManager.NETWORK_STATE_CHANGED_ACTION:
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && ConnectivityManager.TYPE_WIFI == info.getType()) {
              WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
              WifiInfo wifiInfo = wifiManager.getConnectionInfo();
              if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                wifiSsid = wifiInfo.getSSID();
              }

              // wifiConnected decides whether netname shows the SSID or the operator; the SSID is
              // cleared on disconnect.
              wifiConnected = info.isConnected();
              if (!info.isConnected()) {
                wifiSsid = "";
              }
            }
            break;
          case "android.net.wifi.WIFI_AP_STATE_CHANGED":
            updateHotspotState();
            break;
        }
      }
    }
  };

  /**
   * Unlocking resumes the notification if net watch allows it.
   */
  private void onUserPresent() {
    Logger.d("userPresent");
    resumeNotification();
  }

  /**
   * Stops sampling, which saves the live row, and marks the next sample to show zero speed. A zero
   * entry is added to both chart series, so the chart drops to zero across the gap.
   */
  private void onScreenOff() {
    Logger.d("screenOff");
    isScreenOff = true;
    stopPolling();

    skipNextSample = true;
    long curTs = System.currentTimeMillis() - startTime;
    ScaledBarEntry upEntry = new ScaledBarEntry(curTs, 0);
    upEntry.setTimestamp(curTs);
    upEntry.setValue(0);
    speedChart.addSample(upEntry, false);
    speedChart.addSample(upEntry, true);
  }

  /**
   * Ends the current chain first, so two chains never update the last-reading fields together.
   */
  private void restartPolling() {
    if (pollingSubscription != null) {
      pollingSubscription.dispose();
    }
    startPolling();
  }

  /**
   * Does nothing if polling never started. Otherwise it ends the chain and saves currentRecord
   * under the instance lock shared with recordTraffic and saveRecord, so samples since the last
   * fifth-sample save are kept.
   */
  private void stopPolling() {
    if (pollingSubscription != null) {
      pollingSubscription.dispose();
      synchronized (this) {
        if (currentRecord != null) {
          try {
            saveRecord();
          } catch (Exception e) {
            Crashlytics.logException(e);
          }
        }
      }
    }
  }

  /**
   * Handles client messages: what 0 carries a settings key in a Bundle, 1 and 2 register and
   * unregister the replyTo messenger, and 3 toggles an ignored uid. It uses the looper of the
   * thread that constructed this ServiceCore.
   */
  class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          Bundle data = (Bundle) msg.obj;
          String key = data.getString("key");
          ServiceCore.this.onSettingChanged(key);
          break;
        case 1:
          // Duplicates are not checked, so a client that registers twice receives each sample
          // twice.
          clients.add(msg.replyTo);
          break;
        case 2:
          clients.remove(msg.replyTo);
          break;
        case 3:
          Bundle bundle = (Bundle) msg.obj;
          int uid = bundle.getInt("uid", Integer.MIN_VALUE);
          ServiceCore.this.setUidIgnored(uid, bundle.getBoolean("ignore"));
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Restarts sampling, resumes the notification if net watch allows it, and adds a zero chart
   * entry where sampling resumes.
   */
  private void onScreenOn() {
    Logger.d("screenOn");
    isScreenOff = false;
    restartPolling();
    resumeNotification();
    long curTs = System.currentTimeMillis() - startTime;
    ScaledBarEntry upEntry = new ScaledBarEntry(curTs, 0);
    upEntry.setTimestamp(curTs);
    upEntry.setValue(0);
    speedChart.addSample(upEntry, false);
    speedChart.addSample(upEntry, true);
  }

  /**
   * Helper service that hideNotification starts before Oreo; each start calls
   * stopForegroundService with itself when the engine exists.
   */
  public static class InnerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    public static void start(Context context) {
      Intent intent = new Intent(context,
          InnerService.class);
      ServiceCore.startServiceIntent(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (ServiceCore.getInstance() != null) {
        getInstance().stopForegroundService(this);
      }
      return super.onStartCommand(intent, flags, startId);
    }
  }

  /**
   * On Marshmallow and earlier, the host and the helper both enter the foreground with id 1 and
   * the same notification, then the helper stops itself. From Nougat to before Oreo, the host
   * leaves the foreground and removes the notification. Either way needsForeground is set, so the
   * next showNotification calls startForeground again.
   */
  private void stopForegroundService(Service helperService) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      Notification notification = notificationBuilder.build();
      service.startForeground(1, notification);
      if (helperService != null) {
        helperService.startForeground(1, notification);
        helperService.stopSelf();
        Logger.d("停止前台运行");
        needsForeground = true;
      }
    } else if (!AppUtils.isOreoOrLater()) {
      service.stopForeground(true);
      needsForeground = true;
    }
  }

  /**
   * On Oreo and later this always uses startForeground. Before that it uses startForeground only
   * when needsForeground is set, and otherwise a plain notify with the same id 1. Pending jobs are
   * cancelled afterwards, and any exception is printed rather than thrown.
   */
  private void showNotification() {
    try {
      Notification notification = notificationBuilder.build();
      if (AppUtils.isOreoOrLater()) {
        service.startForeground(1, notification);
      } else {
        if (needsForeground) {
          service.startForeground(1, notification);
        } else {
          notificationManager.notify(1, notification);
        }
      }
      needsForeground = false;
      cancelJobs(service);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Oreo and later leave the foreground and remove the notification. Older versions, when the
   * notification is up, start InnerService and schedule the job.
   */
  private void hideNotification() {
    Logger.d("stopForeground");
    if (AppUtils.isOreoOrLater()) {
      service.stopForeground(true);
    } else {
      if (!needsForeground) {
        ServiceCore.InnerService.start(service);
        scheduleJob(service);
      }
    }
  }


  /**
   * Looks up WifiManager's isWifiApEnabled once through reflection and caches the Method; any
   * failure counts as off.
   */
  public boolean isHotspotEnabled() {
    WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    boolean isOn;
    try {
      if (wifiApMethod == null) {
        wifiApMethod = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
        wifiApMethod.setAccessible(true);
      }
      isOn = (boolean) wifiApMethod.invoke(wifiManager);
    } catch (Throwable ignored) {
      isOn = false;
      Logger.d("isApOn", ignored);
    }
    return isOn;
  }

  /**
   * Binding returns the Messenger whose messages MessageHandler processes.
   */
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  /**
   * Hides the floating views and stops polling, which saves the live row; sInstance still points
   * at this object afterwards.
   */
  public void onDestroy() {
    floatingWindow.hideAll();
    stopPolling();
    Logger.d("Service destroy");
  }

  /**
   * One sample's figures in bytes. totalBytes is the capped delta of both totals, and upBytes and
   * downBytes are the uncapped deltas of the getTotalTxBytes and getTotalRxBytes readings. The day
   * and month fields are filled as described in startPolling, and all stay zero while
   * notifications are suspended unless system statistics are on.
   */
  public static class TrafficInfo {
    long totalBytes = 0;
    long upBytes = 0;
    long downBytes = 0;
    long dayMobileBytes = 0;
    long dayTotalBytes = 0;
    long monthTotalBytes = 0;
    long monthMobileBytes = 0;
  }
}
