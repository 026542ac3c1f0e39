/*
 * Shows the app list: a RecyclerView with a fast scroller, a search box that filters the list as
 * the user types, a progress label used while loading, and a MessengerClient, bound in
 * initUpdater, through which changed configs are sent. The fragment calls initUpdater and
 * showProgress, then hideProgress and setApps when loading ends, and stopUpdater when it stops.
 * The shared apps list holds every loaded app, and the adapter rebuilds its filtered view of it
 * whenever the list or the query changes. Ticking a row changes that config's enabled flag, runs
 * its enable or disable hook and sends it.
 */
package me.galnetra.android.powerstatus.edit;

import ad.sffw.android.safafalkfj.R;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.galnetra.android.powerstatus.AppUtils;
import me.galnetra.android.powerstatus.MessengerClient;
import me.galnetra.android.powerstatus.PageView;
import me.galnetra.android.powerstatus.data.AppConfig;

public class AppListView extends PageView<AppListFragment> implements TextWatcher, AppListFragment.ProgressListener{
    RecyclerView recyclerView;
    FastScroller fastScroller;
    EditText searchInput;
    AppListAdapter adapter;
    /**
     * Final and shared with the adapter: updateList replaces its contents in place, and an empty
     * query makes the filtered list this very object.
     */
    private final List<AppConfig> apps = new ArrayList<>();
    private TextView progressText;
    private MessengerClient updater;
    private View loadingView;

    public AppListView(AppListFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super(fragment, inflater, container, savedInstanceState);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        fastScroller = (FastScroller) view.findViewById(R.id.fastscroll);
        searchInput = (EditText) view.findViewById(R.id.search);
        loadingView = view.findViewById(R.id.loading);
        progressText = (TextView) view.findViewById(R.id.progress_text);

        setupRecycler();
        setupSearch();
    }

    private void setupSearch() {
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action only hides the keyboard and is consumed; filtering already
                // happens on each text change.
                AppUtils.hideKeyboard(v);
                return true;
            }
        });
    }

    private void setupRecycler() {

        adapter = new AppListAdapter(apps);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(FlowManager.getContext()));
        fastScroller.setRecyclerView(recyclerView);

        fastScroller.setBubbleColor(ContextCompat.getColor(getActivity(), R.color.colorDark));
        fastScroller.setBubbleTextAppearance(R.style.AppTheme_Text_Bubble);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke rebuilds the filtered list from the full app list.
        adapter.filter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void updateApp(AppConfig config){
        // Configs changed before initUpdater has run are not sent.
        if(updater != null){
            updater.sendAppConfig(config);
        }
    }

    public void initUpdater(){
        updater = new MessengerClient(this.getActivity());
        updater.bindService();
    }

    public void setApps(List<AppConfig> apps) {
        // The current query is applied again, so text typed during loading still filters the new
        // list.
        adapter.updateList(apps);
    }

    @Override
    public void onProgress(final int progress, int total) {
        // Float maths avoids integer division, which would show 0% until the end; the cast
        // truncates, so 1 of 3 gives 33.33 and shows "33%".
        final String text = (int)(progress * 100.0f / total) + "%";
        if(!TextUtils.isEmpty(text)) {
            // runOnUiThread makes the label change run on the UI thread, whichever thread reports
            // progress.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(text);
                }
            });
        }
    }

    public void showProgress() {
        progressText.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressText.setVisibility(View.GONE);
        // Clearing the text stops a later showProgress from briefly showing the last percentage.
        progressText.setText("");
        loadingView.setVisibility(View.GONE);
    }

    private void onItemClicked(View v, AppConfig config) {
    }

    public void stopUpdater() {
        updater.unbindService();
    }

    private class AppListAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener, SectionTitleProvider {
        private List<AppConfig> filtered = new ArrayList<>();
        private String query = "";

        public AppListAdapter(List<AppConfig> apps) {
            updateList(apps);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_edit_select, parent, false);
            return new AppViewHolder(v);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AppViewHolder ) {
                final AppViewHolder appHolder = (AppViewHolder) holder;
                final AppConfig appInfo = filtered.get(position);

                // The config and position are stored as tags on the row and on the more icon, so
                // click handlers can recover them from the view alone.
                appHolder.itemView.setTag(R.id.item_tag_info, appInfo);
                appHolder.itemView.setTag(R.id.item_tag_pos, position);

                if (appInfo.getIcon() != null) {
                    appHolder.iconView.setImageDrawable(appInfo.getIcon());
                    appHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    appHolder.iconView.setVisibility(View.INVISIBLE);
                }

                appHolder.nameView.setText(appInfo.getLabel());
                appHolder.packageView.setText(appInfo.getPackageName());

                appHolder.moreIcon.setTag(R.id.item_tag_info, appInfo);
                appHolder.moreIcon.setTag(R.id.item_tag_pos, position);
                appHolder.moreIcon.setVisibility(View.GONE);

                appHolder.checkBox.setTag(appInfo);
                // The listener is removed before setChecked, so that binding a recycled row to
                // another app does not fire onCheckedChanged and send an update nobody asked for;
                // it is attached again once the state is set.
                appHolder.checkBox.setOnCheckedChangeListener(null);
                appHolder.checkBox.setChecked(appInfo.enabled);

                // setForeground on a plain View exists only from API 23, hence the version check.
                if (Build.VERSION.SDK_INT >= 23) {
                    appHolder.container.setForeground(null);
                }

                appHolder.checkBox.setOnCheckedChangeListener(this);
                appHolder.checkBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return filtered.size();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the same object found in the apps and filtered lists, so the new flag
            // is seen by later binding and filtering.
            AppConfig config = (AppConfig) buttonView.getTag();
            config.enabled = isChecked;
            if(config.enabled) {
                config.onEnabled();
            } else {
                config.onDisabled();
            }
            updater.sendAppConfig(config);
        }

        @Override
        public String getSectionTitle(int position) {
            // Reads from the filtered list, so positions match the rows on screen.
            return filtered.get(position).getLabel().substring(0, 1);
        }

        public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iconView;
            TextView nameView;
            TextView packageView;
            CheckBox checkBox;
            ImageView moreIcon;

            View container;

            public AppViewHolder(View v) {
                super(v);
                checkBox = (CheckBox) v.findViewById(R.id.item_check);
                nameView = (TextView) v.findViewById(R.id.item_name);
                packageView = (TextView) v.findViewById(R.id.package_name);
                moreIcon = (ImageView) v.findViewById(R.id.icon_more);
                iconView = (ImageView) v.findViewById(R.id.item_image);
                container = v.findViewById(R.id.container);

                moreIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                AppConfig config = (AppConfig) v.getTag(R.id.item_tag_info);
                onItemClicked(v, config);

            }
        }

        public void filter(String query) {
            // Spaces are removed and the query is lower-cased, so typing "My App" searches for
            // "myapp".
            this.query = query.replaceAll(" ", "").toLowerCase();
            filtered = buildFilteredList();
            notifyDataSetChanged();
        }

        // Fuzzy match: the query's characters must appear in order in the label or package name.
        private List<AppConfig> buildFilteredList() {
            List<AppConfig> newFiltered;
            if(TextUtils.isEmpty(query)) {
                // With no query the filtered list is the apps list itself, not a copy, and
                // setVisible is left untouched.
                newFiltered = apps;
            } else {
                newFiltered = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                // Each character is quoted so that symbols such as "." or "+" match literally; the
                // query "ab" becomes .*\Qa\E.*\Qb\E.* .
                sb.append(".*");
                for (int i = 0; i < query.length(); i++) {
                    sb.append(Pattern.quote(String.valueOf(query.charAt(i)))).append(".*");
                }

                String regex = sb.toString();
                Pattern pattern = Pattern.compile(regex);
                for (AppConfig config : apps) {
                    Matcher matcherName = pattern.matcher(config.getLabel().toLowerCase());
                    // Only the label is lower-cased; the package name is matched as it stands, so
                    // its upper-case letters can never match the lower-case query.
                    Matcher matcherPackage = pattern.matcher(config.getPackageName());
                    if (matcherName.find() || matcherPackage.find()) {
                        config.setVisible(true);
                        newFiltered.add(config);
                    } else {
                        config.setVisible(false);
                    }
                }
            }

            return newFiltered;
        }

        private void updateList(List<AppConfig> updated) {
            // Clearing and refilling keeps the same list object the adapter works from, and the
            // filter is rebuilt so the current query applies to the new apps.
            apps.clear();
            apps.addAll(updated);

            filtered = buildFilteredList();

            notifyDataSetChanged();
        }
    }
}
