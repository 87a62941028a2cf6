/*
 * Offers one shared GMT TimeZone constant; the class cannot be instantiated.
 */
package nl.ixvodex.util;

import java.util.TimeZone;

public final class TimeZoneUtils {
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private TimeZoneUtils() {
    }
}
