package android.support.v4.view;

import android.view.MenuItem;

import com.pridetix.dj.kemarin.seventen.R;

/**
 * Stand-in for the support library's menu item helper, kept under the obfuscated name g that the
 * app calls (the real library is not available). It shows or removes a progress spinner as the
 * refresh item's action view.
 */
public class g {

    /**
     * Starts the spinner: the item shows R.layout.refresh_progress, inflated with the menu's
     * context.
     */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /**
     * Stops the spinner: the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
