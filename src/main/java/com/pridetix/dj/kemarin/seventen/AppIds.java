/*
 * Looks up the app's display name from the manifest, using the label's resource id when it has one
 * and otherwise the label text the package manager loads.
 */
package com.pridetix.dj.kemarin.seventen;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppIds {

    private AppIds() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return (appNameResId > 0) ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
