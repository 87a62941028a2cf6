package nl.ixvodex.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
            byte[] chunk = new byte[chunkSize];
            int n = 0;
            for (int r; n < chunkSize && (r = in.read(chunk, n, chunkSize - n)) != -1; )
                n += r;
            if (n > 0) chunks.add(n == chunkSize ? chunk : Arrays.copyOf(chunk, n));
            if (n < chunkSize) break;
        }
        return chunks.toArray(new byte[0][]);
    }

    /**
     * Reads exactly length bytes, or throws EOFException.
     */
    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n == -1) throw new EOFException(length + " bytes missing");
            offset += n;
            length -= n;
        }
    }

    /**
     * Reads the whole stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
