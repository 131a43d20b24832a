/*
 * Converts a player position to text by truncating it to whole seconds and splitting that into
 * hours, minutes and seconds.
 */
package com.ixtato.woscanguro;

import java.util.Locale;

/**
 * Formats player times for the time views.
 */
public class TimeFormatter
{
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on (93000 gives "1:33"). Negative
     * values count as 0.
     */
    public static String format(int millis)
    {
        int totalSeconds = millis < 0 ? 0 : millis / 1000;

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        // For example, 3723000 ms is 3723 s, which gives 1:02:03, while 1999 ms truncates to 0:01.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
