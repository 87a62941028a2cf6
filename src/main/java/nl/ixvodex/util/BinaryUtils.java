package nl.ixvodex.util;

import java.nio.ByteBuffer;

public final class BinaryUtils {
    private BinaryUtils() {
    }

    /**
     * Writes value as 4 bytes, big-endian, at offset.
     */
    public static void putInt(byte[] bytes, int offset, int value) {
        ByteBuffer.wrap(bytes).putInt(offset, value);
    }

    /**
     * Reads 4 bytes, big-endian, at offset.
     */
    public static int getInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes).getInt(offset);
    }
}
