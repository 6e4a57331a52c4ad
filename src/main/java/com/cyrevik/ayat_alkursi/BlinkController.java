package com.cyrevik.ayat_alkursi;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period, between start() and stop(). */
public class BlinkController {

    /** Time between ticks, in milliseconds. */
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; does nothing while they already run. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    /** Stops the ticks. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
