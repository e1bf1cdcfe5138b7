package com.pridetix.dj.kemarin.seventen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio478646$19 implements Runnable {
    final Audio478646 activity;
    
    Audio478646$19(final Audio478646 activity) {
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
