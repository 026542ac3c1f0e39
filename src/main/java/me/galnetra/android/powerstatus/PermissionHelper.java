/*
 * Makes app-usage loading in StatisticsPageFragment wait for the READ_PHONE_STATE permission, using
 * PermissionsDispatcher utilities. requestTrafficPermission loads at once if the permission is
 * already held; otherwise it stores a PermissionCallback with the requested window and either
 * shows the fragment's rationale dialog or asks for the permission with request code 0. The
 * fragment must forward its permission results to onPermissionResult, which runs the stored
 * callback when the permission is granted and reports never-ask-again otherwise.
 */
package me.galnetra.android.powerstatus;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

    private static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Only one request is kept at a time: a newer request replaces the older one, so only the
     * latest window is loaded after a grant.
     */
    private static GrantableRequest pendingCallback = null;

    static void requestTrafficPermission(StatisticsPageFragment fragment,
                                         long start, long end,
                                         int type) {
        Context context = fragment.getActivity();
        if (PermissionUtils.hasSelfPermissions(context, permissions)) {
            fragment.loadAppUsage(start, end, type);
            return;
        }

        pendingCallback = new PermissionCallback(fragment, start, end, type);
        if (PermissionUtils.shouldShowRequestPermissionRationale(fragment.getActivity(), permissions)) {
            fragment.showConfirmDialog(pendingCallback);
        } else {
            fragment.requestPermissions(permissions,0);
        }
    }

    static void onPermissionResult(StatisticsPageFragment fragment, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case 0:
                // When the target SDK is below M and the permission is still missing, this returns
                // without clearing pendingCallback.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M
                        && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), permissions)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.grant();
                    }
                } else {
                    // A denial with no rationale left to show is treated as never-ask-again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment.getActivity(), permissions)) {
                         fragment.onPermissionNeverAskAgain();
                    }
                }
                // Cleared after every handled result, granted or denied.
                pendingCallback = null;
                break;

            default:
                break;
        }
    }

    /**
     * Holds the fragment through a weak reference, so the static pendingCallback does not keep a
     * destroyed fragment alive; if the fragment is gone, proceed and grant do nothing. proceed
     * asks for the permission again with code 0, and grant loads usage for the stored window.
     */
    private static final class PermissionCallback implements GrantableRequest {
        private final WeakReference<StatisticsPageFragment> fragmentRef;
        private final long periodStart;
        private final long periodEnd;
        private final int periodType;

        private PermissionCallback(StatisticsPageFragment fragment, long start, long end, int type) {
            fragmentRef = new WeakReference<>(fragment);
            this.periodStart = start;
            this.periodEnd = end;
            this.periodType = type;
        }

        @Override
        public void proceed() {
            StatisticsPageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.requestPermissions(permissions,0);
            }
        }

        @Override
        public void cancel() {

        }

        @Override
        public void grant() {
            StatisticsPageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadAppUsage(periodStart, periodEnd, periodType);
            }
        }
    }
}
