package nl.ixvodex.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BufferedInputStream without synchronization, for a stream used by one thread at a time.
 * The buffer is filled only through in.read(byte[], int, int), never through in.read(), and no
 * method calls another overridable read method of this class, so a subclass that counts the
 * bytes in read() and read(byte[], int, int) counts each byte once and skipped bytes not at all.
 */
public class UnsyncBufferedInputStream extends FilterInputStream {
    private byte[] buf;
    /** Index of the next byte to read from buf. */
    private int pos = 0;
    /** Number of valid bytes in buf. */
    private int count = 0;
    /** Index in buf of the mark, or -1 when there is none. */
    private int markPos = -1;
    private int markLimit = 0;

    /**
     * @param size buffer size, at least 1
     */
    public UnsyncBufferedInputStream(InputStream in, int size) {
        super(in);
        buf = new byte[size];
    }

    /**
     * Reads more bytes into the buffer after pos, keeping the marked bytes while the mark is
     * valid. Called only when the buffer has been read up to count.
     */
    private void fill() throws IOException {
        if (markPos < 0) {
            pos = 0;
        } else if (pos >= buf.length) {
            if (markPos > 0) {
                // Drop the bytes before the mark.
                int kept = pos - markPos;
                System.arraycopy(buf, markPos, buf, 0, kept);
                pos = kept;
                markPos = 0;
            } else if (buf.length >= markLimit) {
                // Read past the limit: the mark is given up.
                markPos = -1;
                pos = 0;
            } else {
                byte[] larger = new byte[(int) Math.min((long) pos * 2, markLimit)];
                System.arraycopy(buf, 0, larger, 0, pos);
                buf = larger;
            }
        }
        count = pos;
        int n = in.read(buf, pos, buf.length - pos);
        if (n > 0)
            count = pos + n;
    }

    @Override
    public int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count)
                return -1;
        }
        return buf[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (pos >= count) {
            // A read at least as large as the buffer goes straight to the stream when no mark
            // needs the bytes.
            if (len >= buf.length && markPos < 0)
                return in.read(b, off, len);
            fill();
            if (pos >= count)
                return -1;
        }
        int n = Math.min(count - pos, len);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0)
            return 0;
        if (pos >= count) {
            if (markPos < 0)
                return in.skip(n);
            fill();
            if (pos >= count)
                return 0;
        }
        int skipped = (int) Math.min(count - pos, n);
        pos += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        int buffered = count - pos;
        int available = in.available();
        return buffered > Integer.MAX_VALUE - available ? Integer.MAX_VALUE : buffered + available;
    }

    @Override
    public void mark(int readLimit) {
        markLimit = readLimit;
        markPos = pos;
    }

    @Override
    public void reset() throws IOException {
        if (markPos < 0)
            throw new IOException("Resetting to invalid mark");
        pos = markPos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }
}
