package com.pridetix.dj.kemarin.seventen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio478638$19 implements Runnable {
    final Audio478638 activity;
    
    Audio478638$19(final Audio478638 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
