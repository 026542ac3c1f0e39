/*
 * Stand-in for the permission checker that AppUtils names (not served by any registry): whether
 * every permission is held, asked through PermissionsDispatcher's check.
 */
package permissions.util;

import android.content.Context;

import permissions.dispatcher.PermissionUtils;

public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return PermissionUtils.hasSelfPermissions(context, permissions);
    }
}
