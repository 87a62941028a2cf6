package nl.ixvodex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat pattern bound to a zone and locale. Not thread-safe: one user at a time.
 */
public final class FastDateFormat {
    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;
    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        this.timeZone = timeZone;
        this.locale = locale;
        this.format = new SimpleDateFormat(pattern, locale);
        this.format.setTimeZone(timeZone);
    }

    /**
     * Returns previous when it has the same pattern, zone and locale, otherwise a new format.
     */
    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, FastDateFormat previous) {
        if (previous != null && previous.pattern.equals(pattern) && previous.timeZone.equals(timeZone) && previous.locale.equals(locale))
            return previous;
        return new FastDateFormat(pattern, timeZone, locale);
    }

    public String format(long millis) {
        return format.format(new Date(millis));
    }
}
