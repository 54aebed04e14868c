package util;

import java.util.concurrent.TimeUnit;

/** Time between two instants in whole days. */
public class TimeSpan {
    public final long elapsed;

    private TimeSpan(long elapsed) {
        this.elapsed = elapsed;
    }

    /** Throws IllegalArgumentException when later is before earlier (milliseconds since epoch). */
    public static TimeSpan between(long later, long earlier) {
        if (later < earlier) {
            throw new IllegalArgumentException("later " + later + " is before earlier " + earlier);
        }
        return new TimeSpan(TimeUnit.MILLISECONDS.toDays(later - earlier));
    }
}
