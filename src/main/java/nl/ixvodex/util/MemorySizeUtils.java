package nl.ixvodex.util;

/**
 * Estimates of heap sizes on a 64-bit JVM with compressed references.
 */
public final class MemorySizeUtils {
    public static final int REFERENCE_SIZE = 4;
    private static final int OBJECT_HEADER_SIZE = 12;
    private static final int ARRAY_HEADER_SIZE = 16;

    private MemorySizeUtils() {
    }

    /**
     * Bytes taken by a String of length chars and its char array (2 bytes per char).
     */
    public static long sizeOfString(int length) {
        return align(OBJECT_HEADER_SIZE + 4 + REFERENCE_SIZE) + align(ARRAY_HEADER_SIZE + 2L * length);
    }

    private static long align(long size) {
        return (size + 7) & ~7L;
    }
}
