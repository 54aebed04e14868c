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
        long d = now - then;
        long day = TimeUnit.DAYS.toMillis(1);
        long hour = TimeUnit.HOURS.toMillis(1);
        DurationParts parts = new DurationParts();
        parts.weeks = d / (7 * day);
        parts.days = (d % (7 * day)) / day;
        parts.hours = (d % day) / hour;
        parts.minutes = (d % hour) / TimeUnit.MINUTES.toMillis(1);
        return parts;
    }
}
