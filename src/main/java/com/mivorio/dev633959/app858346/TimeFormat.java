/*
 * Negative times show as 0:00, and minutes are not folded into hours: 125000 ms gives "2:05" and
 * 3600000 gives "60:00".
 */
package com.mivorio.dev633959.app858346;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
