package com.pridetix.dj.kemarin.seventen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms while started (the paused time display blinks
 * with it).
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Guards a tick that is already running when stop is called.
            if (started) {
                runnable.run();
                // Rescheduled after the runnable, so each interval counts from the end of the last
                // tick. The first tick comes 500 ms after start, not at once.
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starting an already started timer changes nothing, so the ticks never double.
     */
    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
