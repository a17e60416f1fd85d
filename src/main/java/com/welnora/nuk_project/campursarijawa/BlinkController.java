/*
 * The callback is repeated by a Runnable on a main-looper Handler that posts itself again after
 * each run, and the running flag keeps start() from stacking a second chain.
 */
package com.welnora.nuk_project.campursarijawa;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first call comes at once, and each later one comes 500 ms after the previous
            // callback returns.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain, and clearing running lets a later start()
        // begin a new one.
        handler.removeCallbacks(tick);
    }
}
