package com.allevan.android.goevent.goframework.audio;

import java.util.Locale;

public class GOAudioUtils {

    /**
     * The id of the stream or list at url, shared by all its tracks: never negative, as -1 stands for "nothing
     * playing"; 0 for no url.
     */
    public static int getSessionID(String url) {
        // The mask clears the sign bit. A hash of -5 gives 2147483643 and Integer.MIN_VALUE gives
        // 0.
        return url == null ? 0 : url.hashCode() & 0x7fffffff;
    }

    /** Appends durationMs as "m:ss" (or "h:mm:ss"); nothing for an unknown length (0 or less, e.g. a live stream). */
    public static StringBuilder computeDuration(StringBuilder sb, long durationMs) {
        if (durationMs > 0) {
            // Integer division drops the milliseconds: 59999 ms gives 59 s, shown as "0:59".
            long seconds = durationMs / 1000;
            if (seconds >= 3600) {
                // For example, 3723000 ms is 3723 s, shown as "1:02:03". Locale.US keeps ASCII
                // digits whatever the device language.
                sb.append(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
            } else {
                sb.append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            }
        }
        return sb;
    }
}
