/*
 * Settings screen inflated from R.xml.preferences. The main instance (type "P_MAIN", null root
 * key) adjusts individual preferences by API level, build channel and Android version, while
 * nested screens open as new instances of type "P_DATA_FREE" whose arguments carry the screen key
 * as their root. Clicks are dispatched by comparing the preference key with resolved string
 * resources. List and recent-exclusion changes go through onPreferenceChange. Shared-preference
 * changes seen between onResume and onPause are forwarded by key to a MessengerClient that is bound in
 * onCreatePreferences and unbound in onDestroy.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import me.galnetra.android.powerstatus.edit.EditActivity;

public class PowerPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Read from the KEY_TYPE argument in onCreate; only "P_MAIN" turns on the main-screen setup
     * in onResume.
     */
    private String prefType;
    /**
     * Created and bound in onCreatePreferences; the click, list and shared-preference handlers all
     * send keys through it, so it must exist before any of them run.
     */
    MessengerClient helper;
    /**
     * Stores the type under KEY_TYPE via setArguments for onCreate to read back; a fragment built
     * without this factory has a null type and never counts as the main screen.
     */
    public static PowerPreferenceFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("KEY_TYPE", type);
        PowerPreferenceFragment fragment = new PowerPreferenceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefType = getArguments().getString("KEY_TYPE");
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        helper = new MessengerClient(getActivity());
        helper.bindService();
        // A null root key means the full preference tree. A non-null one, supplied by
        // onPreferenceStartScreen, shows only that subscreen.
        if (rootKey == null) {
            addPreferencesFromResource( R.xml.preferences);
            if (!AppUtils.isChineseChannel()) {
                findPreference(getString(R.string.pref_donate_key)).setVisible(false);
            }

            if ("coolapk".equals("google")) {
                findPreference(getString(R.string.pref_show_usage_key)).setVisible(true);
            } else {
                findPreference(getString(R.string.pref_show_usage_key)).setVisible(false);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                findPreference(getString(R.string.pref_share_key)).setVisible(false);
            }
            // Registering this fragment routes recent-exclusion and both list preferences into
            // onPreferenceChange.
            findPreference(getString(R.string.pref_exclude_recent_key)).setOnPreferenceChangeListener(this);

            ListPreference unit = (ListPreference) findPreference(
                    getString(R.string.pref_noti_unit_key));
            unit.setOnPreferenceChangeListener(this);

            // Each list is seeded by passing its own getEntry() value to setSummary() before any
            // change arrives; onPreferenceChange later calls setSummary() with the chosen entry text.
            unit.setSummary(unit.getEntry());

            ListPreference bits = (ListPreference) findPreference(
                    getString(R.string.pref_unit_key));
            bits.setOnPreferenceChangeListener(this);

            bits.setSummary(bits.getEntry());

            // Below API 23 the bits list, the system API switch, both edit entries and one more
            // resource-keyed entry all get setVisible(false) together.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                bits.setVisible(false);
                findPreference(getString(2131231041))
                        .setVisible(false);
                findPreference(getString(R.string.pref_use_system_api_key)).setVisible(false);
                findPreference(getString(R.string.pref_edit_for_app_key)).setVisible(false);
                findPreference(getString(R.string.pref_edit_for_float_key)).setVisible(false);
            }

            // The edit-for-app entry also gets setVisible(false) whenever AppUtils reports a release before
            // Marshmallow.
            if (!AppUtils.isMarshmallowOrLater()) {
                findPreference(getString(R.string.pref_edit_for_app_key)).setVisible(false);
            }

            // On Oreo and later, a click on the notification service entry opens the system
            // channel settings, and three status-bar related entries get setVisible(false). Earlier
            // versions instead pass false to setVisible for the service, system API and guard entries.
            if (AppUtils.isOreoOrLater()) {
                findPreference(getString(R.string.pref_noti_service_key))
                        .setOnPreferenceClickListener(preference -> {
                            openChannelSettings();
                            return true;
                        });
                findPreference(getString(R.string.pref_hide_on_status_key))
                        .setVisible(false);
                findPreference(getString(R.string.pref_hide_in_cutout_key))
                        .setVisible(false);
                findPreference(getString(2131231073))
                        .setVisible(false);
            } else {
                findPreference(getString(R.string.pref_noti_service_key))
                        .setVisible(false);
                findPreference(getString(R.string.pref_noti_system_api_key))
                        .setVisible(false);
                findPreference(getString(R.string.pref_noti_service_guard_key))
                        .setVisible(false);
            }

        } else {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    /**
     * Opens the system page for this package's "speed" notification channel. The channel settings
     * action and the channel id extra exist only from API 26.
     */
    private void openChannelSettings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "speed");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (isPreferenceKey(R.string.pref_about_key, key)) {
            AboutActivity.start(getContext());
        } else if (isPreferenceKey(R.string.pref_keep_alive_key, key)) {
            showKeepAliveDialog();
        } else if (isPreferenceKey(R.string.pref_donate_key, key)) {
            AppUtils.showDonateDialog(getActivity());
        } else if (isPreferenceKey(R.string.pref_more_style_key, key)) {
            NotificationEditActivity.start(getContext());
        } else if (isPreferenceKey(R.string.pref_share_key, key)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.dialog_simple_text, null);
            builder.setTitle(R.string.pref_share_title);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.dialog_ok_btn_title,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else if (isPreferenceKey(R.string.pref_more_edit_key, key)) {
            FloatingEditActivity.launch(getContext());
        } else if (isPreferenceKey(R.string.pref_channel_setting_key, key)) {
            // The click is not handled locally; only its key is forwarded through helper.
            helper.sendKey(key);
        } else if (isPreferenceKey(R.string.pref_app_setting_key, key)) {
            AppUtils.openAppDetailsForPackage(getContext(), getContext().getPackageName());
        } else if (isPreferenceKey(R.string.pref_show_usage_key, key)) {
            if ("google".equals("coolapk")) {
                BaseDialogFragment.showDialog(getFragmentManager());
            }
        } else if (isPreferenceKey(R.string.pref_reset_app_key, key)) {
            showResetConfirmDialog();
        } else if (isPreferenceKey(R.string.pref_noti_system_api_key, key)) {
            openChannelSettings();
        } else if (isPreferenceKey(R.string.pref_edit_for_app_key, key)) {

            // Does nothing unless isSystemApiEnabled is true, which also requires API 23 or later.
            if (AppPreferences.isSystemApiEnabled(getActivity())) {
                if ("google".equals("coolapk")) {
                    BaseDialogFragment.showDialog(getFragmentManager());
                } else {
                    EditActivity.start(getActivity());
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Only the confirm button of the second dialog reaches resetAppData; cancel on either dialog
     * just dismisses it.
     */
    private void showResetConfirmDialog() {
        // Asks twice before resetting
        new AlertDialog.Builder(getActivity())
                .setTitle(2131230961)
                .setMessage(R.string.pref_reset_dialog_content)
                .setPositiveButton(R.string.dialog_ok_btn_title, (dialog, which) -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(2131230961)
                            .setMessage(R.string.pref_reset_dialog_content_post)
                            .setPositiveButton(R.string.dialog_ok_btn_title, (dialogPost, whichPost) -> {
                                resetAppData();
                                dialogPost.dismiss();
                            })
                            .setNegativeButton(R.string.dialog_cancel_btn_title,
                                    (dialogCancel, whichCancel) -> dialogCancel.dismiss())
                            .show();
                }).setNegativeButton(R.string.dialog_cancel_btn_title,
                (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows the hint toast first, then hands the reset to ServiceCore.resetData.
     */
    private void resetAppData() {
        Toast.makeText(getContext().getApplicationContext(), R.string.pref_reset_app_hint, Toast.LENGTH_SHORT)
                .show();
        ServiceCore.resetData(getContext());
    }

    /**
     * Sets up the guard switch. When notification listener access is off,
     * the switch gets setChecked(false) and a click handler that opens the listener settings. Once access
     * is on, the handler is cleared so the default click handling applies.
     */
    private void setupGuardSwitch() {
        SwitchPreference pref = (SwitchPreference) findPreference(
                getString(R.string.pref_noti_service_guard_key));
        if (!AppUtils.isNotificationListenerEnabled(getActivity())) {
            pref.setChecked(false);
            pref.setOnPreferenceClickListener(preference -> {
                AppUtils.openNotificationListenerSettings(getActivity());
                return true;
            });
        } else {
            pref.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = true;
        if (isPreferenceKey(R.string.pref_exclude_recent_key,
                preference.getKey())) {
            // Applies the new value to the first app task at once; getAppTasks exists only from
            // API 21, hence the Lollipop check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager am = (ActivityManager) getActivity().getSystemService(
                        Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    if (tasks != null && tasks.size() > 0) {
                        tasks.get(0).setExcludeFromRecents((Boolean) newValue);
                    }
                }
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Maps the raw value to its index among the entry values and passes the entry at that
            // index to setSummary(): a value at index 1 shows entries[1].
            int index = listPreference.findIndexOfValue((String) newValue);
            CharSequence[] entries = listPreference.getEntries();
            listPreference.setSummary(entries[index]);
            if (isPreferenceKey(R.string.pref_noti_unit_key,
                    listPreference.getKey())) {
                // unitMode becomes 0 only for the auto value and 1 for anything else. In the same
                // way, useBits becomes 0 only for the byte value; ScaledBarEntry reads it to
                // choose a factor of 1 or 8.
                AppUtils.unitMode = newValue.equals(getString(
                        R.string.pref_noti_unit_value_auto)) ? 0 : 1;
                helper.sendKey(preference.getKey());
            } else if (isPreferenceKey(R.string.pref_unit_key,
                    listPreference.getKey())) {
                AppUtils.useBits = newValue.equals(getString(
                        R.string.pref_unit_value_byte)) ? 0 : 1;
                helper.sendKey(preference.getKey());
            }
        } else {
            Toast.makeText(getContext().getApplicationContext(), R.string.pref_unknown_error, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // For this switch, turning it on without overlay permission on API 23 or later opens
        // CurrentUsageActivity and passes false to setChecked. It then returns before
        // helper.sendKey, so that change is not forwarded.
        if (isPreferenceKey(2131231052, key)) {
            SwitchPreference preference = (SwitchPreference) findPreference(key);
            boolean value = preference.isChecked();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (value && !Settings.canDrawOverlays(getActivity())) {
                    CurrentUsageActivity.start(getActivity());
                    preference.setChecked(false);
                    return;
                }
            }
        } else if (isPreferenceKey(R.string.pref_use_system_api_key, key)) {
            boolean enabled = AppPreferences.isSystemApiEnabled(getActivity());
            findPreference(getString(R.string.pref_edit_for_float_key)).setEnabled(enabled);
        }

        // All other keys, including ones not matched above, are forwarded by key.
        helper.sendKey(key);
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    private void showKeepAliveDialog() {
        ProtectDialogFragment.newInstance().show(getFragmentManager(), "fragment_show_keep");
    }

    private boolean isPreferenceKey(int resKey, String key) {
        // Compares the string from getString(resKey) with key using TextUtils.equals, so a null key never
        // matches a non-null string.
        return TextUtils.equals(getString(resKey), key);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreatePreferences, which creates a fresh helper each time it
        // runs.
        helper.unbindService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so changes reach
        // onSharedPreferenceChanged only in between. On the main screen this also refreshes the
        // guard switch, re-reads a stored switch value and passes it to setChecked, and
        // recomputes the edit-for-float state.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (isMainScreen()) {
            setupGuardSwitch();

            SwitchPreference hideInStatusPref = (SwitchPreference) findPreference(
                    getString(2131231058));

            boolean value = AppPreferences.getBooleanByRes(getActivity(),
                    2131231058, false);
            hideInStatusPref.setChecked(value);

            boolean enabled = AppPreferences.isSystemApiEnabled(getActivity());
            findPreference(getString(R.string.pref_edit_for_float_key)).setEnabled(enabled);
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // A subscreen opens only when isSystemApiEnabled is true. The new instance gets type
        // P_DATA_FREE plus the PREFERENCE_ROOT argument holding the screen key, is tagged with
        // that key and goes onto the back stack. Returning true in every case reports the request
        // as handled, so nothing opens while the flag is off.
        boolean enabled = AppPreferences.isSystemApiEnabled(getActivity());
        if (enabled) {
            if ("google".equals("coolapk")) {
                BaseDialogFragment.showDialog(getFragmentManager());
            } else {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                PowerPreferenceFragment preferenceFragment = PowerPreferenceFragment
                        .newInstance("P_DATA_FREE");
                Bundle bundle = new Bundle();
                bundle.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
                preferenceFragment.setArguments(bundle);
                transaction.setCustomAnimations(R.anim.preference_fragment_enter,
                        R.anim.preferences_fragment_exit);
                transaction.replace(R.id.content_layout, preferenceFragment, pref.getKey());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        return true;
    }

    private boolean isMainScreen() {
        return "P_MAIN".equals(prefType);
    }
}
