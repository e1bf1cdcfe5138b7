package com.pridetix.dj.kemarin.seventen;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so the ad area stays empty and
 * hidden, and a refresh has nothing to reload.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Removes any views left in the ad area and hides it; a null layout is ignored.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
