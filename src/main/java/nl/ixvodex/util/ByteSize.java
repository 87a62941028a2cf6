package nl.ixvodex.util;

import java.util.Locale;

public final class ByteSize {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private ByteSize() {
    }

    /**
     * A readable size in units of 1024, e.g. "512 B" or "1.5 MB".
     */
    public static String toString(long bytes) {
        if (Math.abs(bytes) < 1024) return bytes + " B";
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * An object whose toString() gives toString(bytes), for log parameters.
     */
    public static Object toStringLazy(long bytes) {
        return new Object() {
            @Override
            public String toString() {
                return ByteSize.toString(bytes);
            }
        };
    }
}
