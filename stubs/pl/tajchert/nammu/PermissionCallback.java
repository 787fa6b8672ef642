// Stand-in for pl.tajchert.nammu.PermissionCallback (Nammu runtime-permission library, not served by any registry).
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
