package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat (the real library is not available). It hands
 * the permission calls on to the platform Activity.
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Unlike the real class, there is no version check here.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
