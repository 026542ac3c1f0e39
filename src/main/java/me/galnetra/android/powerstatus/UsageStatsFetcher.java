/*
 * Reads byte counts from the system NetworkStatsManager for a given time window. The networks to
 * query come from getSubscriptions, which builds and caches one mobile UidLabel per active SIM
 * whose subscriber id can be read; wifi is added as one more label. fetchTraffic sums every bucket
 * of every label into a single TrafficSnapshot, can skip excluded uids on mobile, and uses an
 * empty snapshot for any label whose query fails. collectTraffic instead groups buckets by uid
 * into AppTrafficEntry records and copies them into the caller's map. Both run their per-label queries
 * through RxJava.
 */
package me.galnetra.android.powerstatus;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.Crashlytics;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.galnetra.android.powerstatus.data.AppTrafficEntry;

public class UsageStatsFetcher {
    private final Context context;

    /**
     * Looks up a label, icon and package name for each uid when collectTraffic first meets it.
     */
    private UidInfoCache appInfoProvider;
    /**
     * Null until the first getSubscriptions call, then kept for this fetcher's lifetime; it is
     * never rebuilt, so SIM changes made later are not picked up.
     */
    private List<UidLabel> subscriptions;

    public UsageStatsFetcher(Context context) {
        this.context = context;
        this.appInfoProvider = UidInfoCache.getInstance();
    }

    /**
     * Each label's uid field holds a ConnectivityManager network type, and that type decides
     * whether a bucket's bytes go to the mobile or the wifi fields. With mobileOnly, wifi is never
     * queried and its fields stay 0. Example: two SIMs with 100 and 50 bytes received plus wifi
     * with 200 gives mobileRx 150 and wifiRx 200.
     */
    public io.reactivex.Single<TrafficSnapshot> fetchTraffic(long start, long end,
                                           boolean mobileOnly,
                                           Set<Integer> excludedUids) {
        NetworkStatsManager manager =
                (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        List<UidLabel> labels = new ArrayList<>();
        labels.addAll(getSubscriptions());
        if (!mobileOnly) {
            labels.add(new UidLabel(ConnectivityManager.TYPE_WIFI));
        }

        return Observable.fromIterable(labels).flatMap(label -> {
            return Observable.just(label)
                    .map(
                            element -> {
                                // Queries the summary for this network type and subscriber id over
                                // the requested window.
                                NetworkStats stats = manager.querySummary(element.networkType, element.subscriberId, start, end);
                                // One Bucket object is reused for every getNextBucket call, so
                                // values must be added up before the next call.
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                TrafficSnapshot snapshot = new TrafficSnapshot(start, end);

                                if (stats != null) {
                                    while (stats.hasNextBucket()) {
                                        stats.getNextBucket(bucket);
                                        if (!isExcluded(element.networkType, excludedUids, bucket.getUid())) {
                                            if (element.networkType == ConnectivityManager.TYPE_MOBILE) {
                                                snapshot.mobileRxBytes += bucket.getRxBytes();
                                                snapshot.mobileTxBytes += bucket.getTxBytes();
                                            } else {
                                                snapshot.wifiRxBytes += bucket.getRxBytes();
                                                snapshot.wifiTxBytes += bucket.getTxBytes();
                                            }
                                        }
                                    }
                                    // Closed once all buckets have been read; a null result leaves
                                    // the snapshot empty.
                                    stats.close();
                                }
                                return snapshot;
                            }
                    ).onErrorReturn(throwable -> {
                        Logger.e(throwable, "拉取失败");
                        return new TrafficSnapshot(start, end);
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        })
        .toList()
        .map(trafficSnapshots -> {
            TrafficSnapshot total = new TrafficSnapshot(start, end);
            for (TrafficSnapshot snapshot : trafficSnapshots) {
                total.mobileRxBytes += snapshot.mobileRxBytes;
                total.mobileTxBytes += snapshot.mobileTxBytes;
                total.wifiRxBytes += snapshot.wifiRxBytes;
                total.wifiTxBytes += snapshot.wifiTxBytes;
            }
            return total;
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }

    /**
     * Exclusion applies only to mobile buckets, and a null set excludes nothing. For example, a
     * uid in the set is dropped from mobile traffic but still counted on wifi.
     */
    private boolean isExcluded(int type, Set<Integer> exclusion, int uid) {
        return exclusion != null && type != ConnectivityManager.TYPE_WIFI
                && exclusion.contains(uid);
    }

    /**
     * Same as the four-argument form, with no uids excluded.
     */
    public io.reactivex.Single<TrafficSnapshot> fetchTraffic(long start, long end, boolean mobileOnly) {
        return fetchTraffic(start, end, mobileOnly, null);
    }

    @SuppressLint("CheckResult")
    public void collectTraffic(long start, long end,
                                               android.support.v4.util.SparseArrayCompat<AppTrafficEntry> target) {
        if (null == target) {
            return;
        }
        // Start time for the duration logged at the end of the method.
        long startTime = System.currentTimeMillis();
        List<UidLabel> labels = new ArrayList<>();
        labels.addAll(getSubscriptions());
        labels.add(new UidLabel(ConnectivityManager.TYPE_WIFI));
        NetworkStatsManager statsManager = (NetworkStatsManager) context
                .getSystemService(Context.NETWORK_STATS_SERVICE);
        // A concurrent map, because the query lambdas for different labels all write into it;
        // accumulateStats is synchronized, so two labels never make two entries for one uid.
        final Map<Integer, AppTrafficEntry> statsMap =
                new ConcurrentHashMap<>();
        try {
            Observable.fromIterable(labels)
                    .flatMap(label -> Observable.just(label).map(item -> {
                        NetworkStats stats = statsManager.querySummary(item.networkType, item.subscriberId, start, end);
                        if (stats != null) {
                            accumulateStats(stats, statsMap, label.networkType);
                        }
                        // The returned object is only a placeholder; the useful result is what
                        // accumulateStats writes into statsMap.
                        return new Object();
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorReturn(throwable -> {
                        // A failed label is reported to Crashlytics and replaced by a placeholder,
                        // so the other labels are still collected.
                        Crashlytics.logException(throwable);
                        return new Object();
                    }))
                    .toList()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .blockingGet();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        for (Map.Entry<Integer, AppTrafficEntry> entry : statsMap.entrySet()) {
            target.put(entry.getKey(), entry.getValue());
        }

        Logger.d("加载时间：" + (System.currentTimeMillis() - startTime));
    }

    @SuppressLint("MissingPermission")
    public synchronized List<UidLabel> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();

            TelephonyManager telephonyManager = (TelephonyManager)
                    FlowManager
                            .getContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager subscriptionManager =
                    SubscriptionManager.from(FlowManager.getContext());
            List<SubscriptionInfo> tempInfos =
                    subscriptionManager.getActiveSubscriptionInfoList();
            if (tempInfos == null) {
                tempInfos = new ArrayList<>();
            }

            if (tempInfos.size() == 1) {
                UidLabel mobileLabel = new UidLabel(ConnectivityManager.TYPE_MOBILE);
                mobileLabel.subscriberId = telephonyManager.getSubscriberId();
                mobileLabel.subtitle = tempInfos.get(0).getDisplayName().toString();
                if (!TextUtils.isEmpty(mobileLabel.subscriberId)) {
                    subscriptions.add(mobileLabel);
                }

            } else {
                // Also reached with zero subscriptions, in which case the loop adds nothing.
                for (int i = 0; i < tempInfos.size(); i ++) {
                    UidLabel mobilelabel = new UidLabel(ConnectivityManager.TYPE_MOBILE);
                    String subscriberId = null;
                    try {
                        subscriberId =
                                AppUtils.invokeTelephonyMethod(FlowManager.getContext(),
                                        "getSubscriberId", tempInfos.get(i).getSubscriptionId());
                    } catch (GeminiMethodNotFoundException e) {
                        e.printStackTrace();
                        // fall back to the dual-SIM variant of the method
                        try {
                            subscriberId =
                                    AppUtils.invokeTelephonyMethod(FlowManager.getContext(),
                                            "getSubscriberIdGemini",
                                            tempInfos.get(i).getSubscriptionId());
                        } catch (GeminiMethodNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // An id that is still null after both attempts leaves this SIM out of the
                    // list.
                    if (!TextUtils.isEmpty(subscriberId)) {
                        mobilelabel.subscriberId = subscriberId;
                        mobilelabel.subtitle = tempInfos.get(i).getDisplayName().toString();
                        subscriptions.add(mobilelabel);
                    }
                }
            }
        }
        return subscriptions;
    }

    private synchronized void accumulateStats(NetworkStats stats, Map<Integer, AppTrafficEntry> statsMap,
                                 int type) {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);

            AppTrafficEntry entry = statsMap.get(bucket.getUid());
            if (entry == null) {
                entry = new AppTrafficEntry();
                entry.uid = bucket.getUid();
                statsMap.put(bucket.getUid(), entry);

                UidInfo uidInfo = appInfoProvider.getUidInfo(entry.uid, true);
                entry.appName = uidInfo.label.toString();
                entry.icon = uidInfo.icon;
                entry.packageName = uidInfo.packageName;
                entry.startTime = bucket.getStartTimeStamp();
                entry.endTime = bucket.getEndTimeStamp();
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                entry.mobileRxBytes += bucket.getRxBytes();
                entry.mobileTxBytes += bucket.getTxBytes();
                entry.mobileBytes += bucket.getRxBytes() + bucket.getTxBytes();
            } else if (type == ConnectivityManager.TYPE_WIFI){
                entry.wifiRxBytes += bucket.getRxBytes();
                entry.wifiTxBytes += bucket.getTxBytes();
                entry.wifiBytes += bucket.getRxBytes() + bucket.getTxBytes();
            }
        }
        // The stats object is closed here after all its buckets have been added up.
        stats.close();
    }

    /**
     * Byte counters for one query window. createdAt is the time the snapshot object was built,
     * which differs from the queried startTime and endTime.
     */
    public static class TrafficSnapshot {
        public long wifiRxBytes;
        public long wifiTxBytes;
        public long mobileRxBytes;
        public long mobileTxBytes;
        public long createdAt;
        public long startTime;
        public long endTime;

        public TrafficSnapshot(long start, long end) {
            createdAt = System.currentTimeMillis();
            this.startTime = start;
            this.endTime = end;
        }

        public long getMobileTotal() {
            return this.mobileTxBytes + this.mobileRxBytes;
        }

        public long getWifiTotal() {
            return this.wifiRxBytes + this.wifiTxBytes;
        }
    }
}
