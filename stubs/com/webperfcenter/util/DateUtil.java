/* Stand-in for the outside load-test data model: date and time text helpers. */
package com.webperfcenter.util;

/**
 * Static helpers that render times as text.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Renders an elapsed time as text. Partial seconds are dropped except in style 2;
     * a negative time gets a leading "-".
     * <ul>
     * <li>style 1: "H:MM:SS", e.g. 3725000 ms gives "1:02:05", 59000 ms gives "0:00:59"</li>
     * <li>style 2: "H:MM:SS.mmm", e.g. 3725042 ms gives "1:02:05.042"</li>
     * <li>any other style: "M:SS", with hours only when at least one has passed
     * ("H:MM:SS")</li>
     * </ul>
     *
     * @param elapsedMs elapsed time, ms
     * @param style     rendering style, see above
     * @return the elapsed time as text
     */
    public static String toElapsedTimeString(long elapsedMs, int style) {
        String sign = elapsedMs < 0 ? "-" : "";
        long ms = Math.abs(elapsedMs);
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        switch (style) {
            case 1:
                return String.format("%s%d:%02d:%02d", sign, hours, minutes, seconds);
            case 2:
                return String.format("%s%d:%02d:%02d.%03d", sign, hours, minutes, seconds, ms % 1000);
            default:
                if (hours > 0) {
                    return String.format("%s%d:%02d:%02d", sign, hours, minutes, seconds);
                }
                return String.format("%s%d:%02d", sign, minutes, seconds);
        }
    }
}
