// Stand-in for pl.tajchert.nammu.Nammu (Nammu runtime-permission library, not served by any registry):
// asks for a permission through the activity and answers the kept callback from the result.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class Nammu {

    private static final int REQUEST_CODE_PERMISSION = 76;

    private static PermissionCallback pendingCallback;

    private Nammu() {
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback permissionCallback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            permissionCallback.permissionGranted();
            return;
        }
        pendingCallback = permissionCallback;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
