/*
 * Loads every installed package, turns each one into an AppConfig, merges in the enabled flags
 * saved in the database and hands the sorted list to its AppListView presenter. onActivityCreated starts
 * the view's updater, shows progress and subscribes to loadApps, then hides progress and passes
 * the result to setApps; onDestroy stops the updater again and ends the load. While loading, each package reports progress
 * to the view, and any saved enabled app no longer among the loaded apps is switched off and sent
 * through the updater.
 */
package me.galnetra.android.powerstatus.edit;

import ad.sffw.android.safafalkfj.R;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.provider.ContentUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.galnetra.android.powerstatus.BaseFragment;
import me.galnetra.android.powerstatus.NotificationEditActivity;
import me.galnetra.android.powerstatus.data.AppConfig;
import me.galnetra.android.powerstatus.data.AppInfoProperties;

public class AppListFragment extends BaseFragment {
    private PackageManager packageManager;

    @Override
    public AppListView createPresenter(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new AppListView(this, inflater, container, savedInstanceState);
    }

    public static AppListFragment newInstance() {
        Bundle args = new Bundle();

        AppListFragment fragment = new AppListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppListView) presenter).initUpdater();
        // This field must be set before the stream is subscribed, because both the emitter in
        // loadApps and toAppInfo read it.
        packageManager = getActivity().getPackageManager();

        // loadApps only builds the stream; nothing runs until the subscribe call below, which
        // comes after progress is shown.
        Single<List<AppConfig>> observable = loadApps((ProgressListener) presenter);
        ((AppListView) presenter).showProgress();
        disposables.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appConfigs -> {
                    ((AppListView) presenter).hideProgress();
                    ((AppListView) getPresenter()).setApps(appConfigs);
                }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppListView) presenter).stopUpdater();
    }

    public Single<List<AppConfig>> loadApps(final ProgressListener progressListener) {
        List<AppConfig> configs = new ArrayList<>();
        Map<String, AppConfig> configsMap = new HashMap<>(configs.size());
        for (AppConfig config : configs) {
            configsMap.put(config.getPackageName(), config);
        }
        // The lambdas need effectively final holders, hence the AtomicInteger and the one-element
        // array: total is set once the package list is known, and count rises once per package, so
        // with 40 packages the listener sees 1/40 up to 40/40.
        final AtomicInteger count = new AtomicInteger(0);
        final int[] total = {0};
        return Observable.create((ObservableOnSubscribe<List<PackageInfo>>) emitter -> {
            // The whole list is emitted as one item and the stream is then completed; the next
            // step splits it into single packages.
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            total[0] = packages.size();
            emitter.onNext(packages);
            emitter.onComplete();
        })
                .flatMapIterable(packageInfos -> packageInfos)
                .flatMap(packageInfo -> Observable.just(packageInfo)
                        .subscribeOn(Schedulers.io())
                        .map(item -> {
                            count.incrementAndGet();
                            if (progressListener != null) {
                                progressListener.onProgress(count.intValue(), total[0]);
                            }
                            // toAppInfo reads every field from applicationInfo, so a package
                            // without it is not mapped; count has already been incremented, so
                            // progress still reaches 100%.
                            if (packageInfo.applicationInfo == null) {
                                return null;
                            }
                            return toAppInfo(packageInfo);
                        })
                        // Packages that cannot be mapped are skipped.
                        .onErrorResumeNext(Observable.empty()))
                .toList()
                .map(appConfigs -> {
                    // Queries AppConfig.TABLE for saved configs whose enabled column is
                    // true.
                    List<AppConfig> enabledApps = ContentUtils.queryList(AppConfig.TABLE,
                            AppConfig.class, ConditionGroup.clause(AppInfoProperties.enabled.eq(true)), null);
                    Map<String, AppConfig> loadedByPackage = new HashMap<>(enabledApps.size());
                    // loadedByPackage indexes the freshly loaded apps by package name, so the loop below
                    // can tell which saved entries are still present.
                    for (AppConfig config : appConfigs) {
                        loadedByPackage.put(config.packageName, config);
                    }

                    for (AppConfig config : enabledApps) {
                        // A saved entry with no loaded match is switched off, runs onDisabled and
                        // is pushed to the view's updater; otherwise its saved enabled flag is
                        // copied onto the loaded config so the checkbox shows it.
                        if (loadedByPackage.get(config.packageName) == null) {
                            config.enabled = false;
                            config.onDisabled();
                            ((AppListView) presenter).updateApp(config);
                        } else {
                            loadedByPackage.get(config.packageName).enabled = config.enabled;
                        }
                    }

                    // Enabled apps sort first, then each group sorts by label with the default
                    // locale's Collator; e.g. an enabled "Zoo" comes before a disabled "Alpha",
                    // and "apple" sorts next to "Apple" rather than after every capitalised label.
                    Collections.sort(appConfigs, new Comparator<AppConfig>() {
                        @Override
                        public int compare(AppConfig appConfig1, AppConfig appConfig2) {
                            if (appConfig1.enabled && !appConfig2.enabled) {
                                return -1;
                            }

                            if (!appConfig1.enabled && appConfig2.enabled) {
                                return 1;
                            }

                            return Collator.getInstance().compare(appConfig1.getLabel(), appConfig2.getLabel());
                        }
                    });

                    return appConfigs;
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notification:
                // Opens the notification editor; the item is still passed to the superclass
                // afterwards.
                NotificationEditActivity.start(getActivity());
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds an AppConfig from the package's application info, loading its label and icon through
     * the package manager; the caller must make sure applicationInfo is not null.
     */
    private AppConfig toAppInfo(PackageInfo info) {
        AppConfig config = new AppConfig();
        config.setLabel(info.applicationInfo.loadLabel(packageManager).toString());
        config.icon = info.applicationInfo.loadIcon(packageManager);
        config.uid = info.applicationInfo.uid;
        config.setPackageName(info.applicationInfo.packageName);

        return config;
    }

    public interface ProgressListener {
        void onProgress(int progress, int total);
    }
}
