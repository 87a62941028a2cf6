package nl.ixvodex.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Returns value. Marks a closeable that the caller does not own, to silence resource-leak
     * warnings.
     */
    public static <T> T ignoreCloseable(T value) {
        return value;
    }

    /**
     * Returns value. Marks an array or object that is shared on purpose rather than copied.
     */
    public static <T> T unsafe(T value) {
        return value;
    }
}
