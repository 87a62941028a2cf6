package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A GregorianCalendar for one zone and locale, meant to be reused by one thread at a time.
 */
public class FastGregorianCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 1L;

    public FastGregorianCalendar(TimeZone zone, Locale locale) {
        super(zone, locale);
    }
}
