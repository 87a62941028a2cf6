package nl.ixvodex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream helpers. They read only through read(byte[], int, int).
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Reads to the end into arrays of chunkSize bytes; only the last one may be shorter. An empty
     * stream or a chunkSize of 0 gives no chunks.
     */
    public static byte[][] readChunks(InputStream in, int chunkSize) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        while (chunkSize > 0) {
            byte[] chunk = in.readNBytes(chunkSize);
            if (chunk.length > 0) chunks.add(chunk);
            if (chunk.length < chunkSize) break;
        }
        return chunks.toArray(new byte[0][]);
    }

    /**
     * Reads exactly length bytes, or throws EOFException.
     */
    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int n = in.readNBytes(buffer, offset, length);
        if (n < length) throw new EOFException((length - n) + " bytes missing");
    }

    /**
     * Reads the whole stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
