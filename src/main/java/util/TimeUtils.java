/*
 * Splits an elapsed millisecond span into weeks, days, hours and minutes, where each part is what
 * is left after the larger units; seconds are dropped.
 */
package util;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    private TimeUtils() {}

    /** A duration split into whole weeks, days, hours and minutes. */
    public static class DurationParts {
        public long weeks;
        public long days;
        public long hours;
        public long minutes;
    }

    /** Splits now − then (milliseconds). */
    public static DurationParts between(long now, long then) {
        long elapsedMillis = now - then;
        long day = TimeUnit.DAYS.toMillis(1);
        long hour = TimeUnit.HOURS.toMillis(1);
        DurationParts parts = new DurationParts();
        // For 8 days, 3 hours and 5 minutes this gives weeks 1, days 1, hours 3 and minutes 5. A
        // negative span yields negative parts, because Java division truncates toward zero.
        parts.weeks = elapsedMillis / (7 * day);
        parts.days = (elapsedMillis % (7 * day)) / day;
        parts.hours = (elapsedMillis % day) / hour;
        parts.minutes = (elapsedMillis % hour) / TimeUnit.MINUTES.toMillis(1);
        return parts;
    }
}
