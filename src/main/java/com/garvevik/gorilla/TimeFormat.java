package com.garvevik.gorilla;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". Negative values give "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
