package permissions;

import android.Manifest;
import android.app.Activity;

/**
 * The runtime permission Drive's account chooser needs on API 23 to 25: reading the device's
 * accounts (GET_ACCOUNTS).
 */
public final class PermissionHelper {

    // 0 (PERMISSION_GRANTED) when the accounts may be read
    public static int checkPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
    }

    // The answer comes back to the activity under request code 100, the code of the chooser.
    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 100);
    }
}
