/* Stand-in for the host engine's TimeValue: a duration, parsed from strings like "30s". */
package io.skylite.common.unit;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** A duration; {@link #MINUS_ONE} means "none". */
public final class TimeValue implements Comparable<TimeValue> {
    public static final TimeValue MINUS_ONE = new TimeValue(-1, TimeUnit.MILLISECONDS);

    private final long duration;
    private final TimeUnit unit;

    public TimeValue(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public static TimeValue timeValueNanos(long nanos) {
        return new TimeValue(nanos, TimeUnit.NANOSECONDS);
    }

    public static TimeValue timeValueMillis(long millis) {
        return new TimeValue(millis, TimeUnit.MILLISECONDS);
    }

    public static TimeValue timeValueSeconds(long seconds) {
        return new TimeValue(seconds, TimeUnit.SECONDS);
    }

    public static TimeValue timeValueMinutes(long minutes) {
        return new TimeValue(minutes, TimeUnit.MINUTES);
    }

    public static TimeValue timeValueHours(long hours) {
        return new TimeValue(hours, TimeUnit.HOURS);
    }

    public long nanos() {
        return unit.toNanos(duration);
    }

    public long millis() {
        return unit.toMillis(duration);
    }

    /**
     * Parses {@code "-1"}, {@code "0"} or a number with a unit: nanos, micros, ms, s, m, h, d
     * (e.g. "500ms", "30s", "1h", "1d"). A bad value is an {@link IllegalArgumentException} naming the setting.
     */
    public static TimeValue parseTimeValue(String value, String settingName) {
        if (value == null) throw new IllegalArgumentException("failed to parse setting [" + settingName + "]: null value");
        String s = value.trim().toLowerCase(Locale.ROOT);
        if (s.equals("-1")) return MINUS_ONE;
        if (s.equals("0")) return timeValueMillis(0);
        String[][] units = {{"nanos", "NANOSECONDS"}, {"micros", "MICROSECONDS"}, {"ms", "MILLISECONDS"}, {"s", "SECONDS"},
            {"m", "MINUTES"}, {"h", "HOURS"}, {"d", "DAYS"}};
        for (String[] u : units) {
            if (s.endsWith(u[0])) {
                String num = s.substring(0, s.length() - u[0].length()).trim();
                try {
                    return new TimeValue(Long.parseLong(num), TimeUnit.valueOf(u[1]));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("failed to parse setting [" + settingName + "] with value [" + value
            + "] as a time value: unit is missing or unrecognized");
    }

    @Override
    public int compareTo(TimeValue o) {
        return Long.compare(nanos(), o.nanos());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeValue t && t.nanos() == nanos();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nanos());
    }

    /** E.g. "30s", "500ms", "-1". */
    @Override
    public String toString() {
        // Keeps the stored unit, so 90 seconds prints "90s" and any negative duration prints "-1".
        // The engine's TimeValue instead rescales toString output to the largest whole unit with
        // one decimal, so 90 seconds prints "1.5m".
        if (duration < 0) return "-1";
        return switch (unit) {
            case NANOSECONDS -> duration + "nanos";
            case MICROSECONDS -> duration + "micros";
            case MILLISECONDS -> duration + "ms";
            case SECONDS -> duration + "s";
            case MINUTES -> duration + "m";
            case HOURS -> duration + "h";
            case DAYS -> duration + "d";
        };
    }
}
