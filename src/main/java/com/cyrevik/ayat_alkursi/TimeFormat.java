package com.cyrevik.ayat_alkursi;

import java.util.Locale;

/** Formats playback times for the music controls. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Returns millis as "m:ss" (minutes unpadded); negative values give "0:00". */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
