/*
 * Repeats a caller's Runnable on the main looper every INTERVAL_MS. One Runnable runs the tick and
 * then posts itself again, and start and stop add or remove that single chain.
 */
package com.mivorio.dev137436.app222557;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a view. */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Posting again only after tick returns keeps one chain alive and spaces the ticks from the
     * end of each tick.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Begins the ticks; a timer already running starts over. */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
