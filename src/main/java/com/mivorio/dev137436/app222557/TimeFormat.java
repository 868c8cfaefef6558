package com.mivorio.dev137436.app222557;

import java.util.Locale;

/** Formats a play position for the time indicator. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss" for a position in ms, e.g. 83000 gives "1:23"; an unknown (negative) one gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
