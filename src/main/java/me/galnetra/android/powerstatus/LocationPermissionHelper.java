/*
 * Requests the coarse location permission for MainActivity. If the first check passes, the
 * activity's noOp is called. Otherwise the activity either shows a rationale whose callback can
 * retry the request or report denial, or the permission is requested directly with request code 1.
 */
package me.galnetra.android.powerstatus;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION};

    static void requestLocationPermission(MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, LOCATION_PERMISSIONS)) {
            mainActivity.noOp();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, LOCATION_PERMISSIONS)) {
                mainActivity.showLocationRationale(new LocationPermissionCallback(mainActivity));
            } else {
                ActivityCompat.requestPermissions(mainActivity, LOCATION_PERMISSIONS, 1);
            }
        }
    }

    /**
     * Holds the activity only weakly, so a pending rationale does not keep it alive; both
     * callbacks do nothing once it has been collected.
     */
    private static final class LocationPermissionCallback implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private LocationPermissionCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 1);
        }

        @Override
        public void cancel() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onLocationDenied();
        }
    }
}
