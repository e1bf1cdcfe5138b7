package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for the support library's ContextCompat (the real library is not available). It hands
 * the calls on to the platform Context.
 */
public class ContextCompat {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, unlike the real class, which works on every API level.
        return context.checkSelfPermission(permission);
    }

    /**
     * startForegroundService from API 26 on, where a plain start from the background may be
     * refused; startService before.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
