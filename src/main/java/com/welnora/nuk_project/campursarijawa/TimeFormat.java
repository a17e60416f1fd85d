package com.welnora.nuk_project.campursarijawa;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        // Negative times show 0:00. Minutes don't wrap into hours, so 3,725,000 ms shows 62:05.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
