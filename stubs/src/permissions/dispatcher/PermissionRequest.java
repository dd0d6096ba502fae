// Stand-in for PermissionsDispatcher's PermissionRequest: the answer to a permission rationale.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
