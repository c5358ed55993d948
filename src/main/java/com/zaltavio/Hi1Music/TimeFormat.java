/*
 * Formats playback positions for display.
 */
package com.zaltavio.Hi1Music;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on. Example: 65000 gives "1:05".
     */
    static String format(int millis) {
        // Negative input shows as 0:00. Example: 3725000 gives 3725 s, so 1 hour, 2 minutes and 5
        // seconds, shown as 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
