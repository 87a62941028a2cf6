package nl.ixvodex.util;

import java.net.InetAddress;

public final class SystemUtils {
    /**
     * The name of the local host, "unknown" when it cannot be found.
     */
    public static final String HOST_NAME = getHostName();

    private SystemUtils() {
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
