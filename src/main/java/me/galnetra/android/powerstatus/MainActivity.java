/*
 * Main screen that hosts StatisticsFragment and runs several start-up tasks in onCreate: a
 * periodic donate reminder, a location permission request when AppUtils.hasNetName is true, setup
 * of the license checker, and a read of the device's network interface names that are logged to
 * Answers. onStart copies the max-unit preference into the shared AppUtils.unitMode. The options
 * menu animates the ad item and routes items to settings, about, donate, ad choice and stopping
 * the service. licenseChecker is created in onCreate and released in onDestroy, so those two calls
 * must stay paired.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseSimpleActivity {
  // Placeholder salt for the license obfuscator.
  private static final byte[] salt = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  /**
   * Built once in onCreate and reused each time the menu is inflated; with REVERSE repeat mode and
   * INFINITE count it swings back and forth forever.
   */
  private Animation rotateAnim;
  private LicenseCheckerCallback callback;
  private LicenseChecker licenseChecker;

  public MainActivity() {
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // The exclude-from-recents preference decides which flags AppUtils applies to the launch
    // intent.
    boolean excludeRecent = AppPreferences.isExcludeRecent(context);
    AppUtils.applyIntentFlags(intent, excludeRecent);
    context.startActivity(intent);
  }

  @SuppressLint("CheckResult") @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkTrialExpired();
    // Location permission is requested only when AppUtils.hasNetName reports true.
    boolean hasNetName = AppUtils.hasNetName(this);
    if (hasNetName) {
      LocationPermissionHelper.requestLocationPermission(this);
    }
    String androidId = android.provider.Settings.Secure.getString(this.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    callback = new LicenseCallback();
    licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), androidId)),
        "YOUR_BASE64_LICENSE_PUBLIC_KEY");
    if ("coolapk".equals("paid")) {
      checkLicense();
    }
    rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
    rotateAnim.setRepeatMode(Animation.REVERSE);
    rotateAnim.setRepeatCount(Animation.INFINITE);
    // Report the device's network interface names to analytics.
    io.reactivex.Single.fromCallable(() -> {
          BufferedReader br = null;
          try {
            File file = new File("/proc/net/xt_qtaguid/iface_stat_fmt");
            br = new BufferedReader(new FileReader(file));
            String line = null;
            StringBuilder names = new StringBuilder();
            while ((line = br.readLine()) != null) {
              // Example: a line beginning "wlan0 1 ..." gives "wlan0"; the ifname entry is
              // discarded by the filter below.
              String ifaceName = line.substring(0, line.indexOf(' '));
              if (!"ifname".equals(ifaceName) && !"tun0".equals(ifaceName) && !"lo".equals(ifaceName)
                  && !"dummy0".equals(ifaceName)) {
                names.append(ifaceName).append(" ");
              }
            }
            // Names were collected space-separated, so splitting "wlan0 rmnet0 " gives [wlan0,
            // rmnet0]; Java's split drops the trailing empty element.
            String[] ifaces = names.toString().split(" ");
            CustomEvent ifacesEvent = new CustomEvent("ifaces");
            for (String iface : ifaces) {
              ifacesEvent.putCustomAttribute(iface, iface);
            }
            Answers.getInstance().logCustom(ifacesEvent);
            Log.d("Netface", names.toString());
          } catch (FileNotFoundException ex) {
            ex.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            // Closing in finally releases the reader whether parsing succeeded or an IOException
            // was caught.
            if (br != null) {
              br.close();
            }
          }
          return null;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe((aVoid, throwable) -> {

    });
  }

  void noOp() {

  }

  void showLocationRationale(final permissions.dispatcher.PermissionRequest request) {
    new AlertDialog.Builder(this).setMessage(R.string.permission_location_rationale).setPositiveButton(R.string.ok, (dialog,which) -> request.proceed())
        .setNegativeButton(R.string.cancel, (dialog,which) -> request.cancel()).show();
  }

  void onLocationDenied() {
    Toast.makeText(this, R.string.permission_location_denied, Toast.LENGTH_SHORT).show();
  }


  private void checkLicense() {
    licenseChecker.checkAccess(callback);
  }

  /**
   * Shows the donate dialog at most once per 7 days (604,800,000 ms), and never again once the
   * never-show button has set the donate-clicked flag. With no recorded show yet (-1) the install
   * time is used instead: installed at T and opened at T + 8 days, the 8-day gap exceeds 7 and the
   * dialog appears.
   */
  private void checkTrialExpired() {
    final long minus = TimeUnit.DAYS.toMillis(7);
    if (AppPreferences.isDonateClicked(this)) {
      return;
    }
    long lastShow = AppPreferences.getDonateLastShow(this);
    if (lastShow == -1) {
      // If the package lookup fails, lastShow stays -1, so the elapsed time far exceeds 7 days and
      // the dialog shows.
      try {
        lastShow = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).firstInstallTime;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    if (!"coolapk".equals("paid")) {
      if (System.currentTimeMillis() - lastShow > minus) {
        showDonateDialog();
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // unitMode becomes 0 when the stored max unit equals the GB value, which includes the case
    // where nothing is stored because that value is also the default; any other value gives 1.
    String defaultValue = getString(R.string.pref_max_unit_gb_value);
    String value = AppPreferences.getStringByRes(this, R.string.pref_max_unit_key, defaultValue);
    if (value.equals(defaultValue)) {
      AppUtils.unitMode = 0;
    } else {
      AppUtils.unitMode = 1;
    }

  }

  private void showDonateDialog() {
    new AlertDialog.Builder(this).setTitle(R.string.donate_title).setMessage(R.string.donate_msg)
        .setPositiveButton(R.string.open_pay, (dialog,which) -> AppUtils.donateViaAlipay(this))
        .setNegativeButton(R.string.refuse_pay, (dialog,which) -> dialog.dismiss())
        .setNeutralButton(R.string.never_show, (dialog,which) -> AppPreferences.setDonateClicked(this, true)).show();
    // Recording the show time when the dialog opens, rather than on a button press, restarts the
    // 7-day wait even if the user just dismisses it.
    AppPreferences.setDonateLastShow(this, System.currentTimeMillis());
  }

  @Override protected BaseFragment createMainFragment() {
    return StatisticsFragment.newInstance();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);

    // A custom action view takes the taps itself, so its click listener forwards them to
    // onOptionsItemSelected to reach the action_ad case; clearAnimation stops any earlier run
    // before the shared rotateAnim restarts.
    MenuItem adItem = menu.findItem(R.id.action_ad);
    View adView = MenuItemCompat.getActionView(adItem);
    adView.clearAnimation();
    adView.startAnimation(rotateAnim);
    adView.setOnClickListener(v -> {
      onOptionsItemSelected(adItem);
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem adItem = menu.findItem(R.id.action_ad);
    if ("paid".equals("coolapk")){
      adItem.setVisible(false);
    }
    // action_donate is made visible only when AppUtils.isChineseChannel is true; otherwise it
    // keeps the visibility from the menu resource.
    if (AppUtils.isChineseChannel()) {
      MenuItem donateMenuItem = menu.findItem(R.id.action_donate);
      donateMenuItem.setVisible(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Settings, donate and stop return true to mark the item handled; about and ad break instead, so
   * their result comes from the superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_settings: {
        SettingsActivity.start(this);
        return true;
      }
      case R.id.action_about: {
        AboutActivity.start(this);
        break;
      }
      case R.id.action_donate: {
        AppUtils.showDonateDialog(this);
        return true;
      }
      case R.id.action_ad: {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        ChoiceDialog choiceDialog = ChoiceDialog.newInstance();
        choiceDialog.show(fragmentManager, "fragment_ad");
        break;
      }
      case R.id.action_stop: {
        showStopDialog();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // licenseChecker is always created in onCreate, so it is non-null here.
    licenseChecker.onDestroy();
  }

  /**
   * Confirming stops ServiceCore for this context; cancel only dismisses the dialog.
   */
  private void showStopDialog() {
    new AlertDialog.Builder(this).setTitle(R.string.stop_notice_title).setMessage(R.string.stop_notice_msg)
        .setPositiveButton(R.string.ok, (dialog,which) -> ServiceCore.stop(this))
        .setNegativeButton(R.string.cancel, (dialog,which) -> dialog.dismiss()).show();
  }

  /**
   * Each method first checks isFinishing, so nothing is logged or shown on a closing activity.
   * Only dontAllow shows UI, a dialog whose exit button stops ServiceCore and finishes this
   * activity; allow and applicationError only log, applicationError including the integer code.
   */
  private class LicenseCallback implements LicenseCheckerCallback {
    @Override public void allow(int i) {
      if (!isFinishing()) {
        Logger.d((Object) "allow user access");
      }
    }

    @Override public void dontAllow(int i) {
      if (!isFinishing()) {
        Logger.d((Object) "not allowed");
        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.license_error_title)
            .setMessage(R.string.license_error_msg).setPositiveButton(R.string.exit, (dialog,which) -> {
          ServiceCore.stop(getApplicationContext());
          finish();
        }).show();
      }
    }

    @Override public void applicationError(int i) {
      if (!isFinishing()) {
        Logger.d((Object) ("error happened code:" + i));
      }
    }
  }
}
