package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Epoch millis of 00:00 GMT on the given date, month 1-based. The date is read in the
     * calendar of java.util.Date and java.sql.Timestamp (Julian before 1582-10-15, Gregorian
     * after), so the result compares directly with JDBC timestamp millis. Years up to 0 are BC:
     * 0 is 1 BC, -1 is 2 BC.
     */
    public static long getTime(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZoneUtils.GMT, Locale.US);
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /**
     * A readable duration: "450 ms", "12.3 s", "2 min 5 s", "1 d 3 h".
     */
    public static String formatTimeSpanMillis(long millis) {
        if (millis < 1000) return millis + " ms";
        if (millis < 60_000) return String.format(Locale.US, "%.1f s", millis / 1000.0);
        long seconds = millis / 1000;
        StringBuilder sb = new StringBuilder();
        append(sb, seconds / 86400, "d");
        append(sb, seconds / 3600 % 24, "h");
        append(sb, seconds / 60 % 60, "min");
        append(sb, seconds % 60, "s");
        return sb.toString();
    }

    private static void append(StringBuilder sb, long value, String unit) {
        if (value == 0) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(value).append(' ').append(unit);
    }
}
