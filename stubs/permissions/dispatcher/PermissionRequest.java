/*
 * Stand-in for PermissionsDispatcher's PermissionRequest (the served 4.x is built on androidx):
 * the callback a rationale dialog answers.
 */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
