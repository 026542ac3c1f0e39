/*
 * Stand-in for PermissionsDispatcher's GrantableRequest (the served 4.x is built on androidx): a
 * request that also runs its action once the permission is granted.
 */
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
