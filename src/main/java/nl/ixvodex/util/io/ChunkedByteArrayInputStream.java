package nl.ixvodex.util.io;

import java.io.InputStream;

/**
 * Input stream over bytes held in memory as a sequence of arrays (chunks), read one after the
 * other. Supports mark and reset; like ByteArrayInputStream, reset without a mark returns to the
 * start.
 */
public class ChunkedByteArrayInputStream extends InputStream {
    private final byte[][] chunks;
    private final int size;
    // The current chunk, the offset in it, and the offset from the start of all data.
    private int chunk = 0;
    private int offset = 0;
    private int position = 0;
    private int markChunk = 0;
    private int markOffset = 0;
    private int markPosition = 0;

    public ChunkedByteArrayInputStream(byte[][] chunks) {
        this.chunks = chunks;
        int size = 0;
        for (byte[] c : chunks)
            size += c.length;
        this.size = size;
    }

    /**
     * Total number of bytes in all chunks.
     */
    public int size() {
        return size;
    }

    /**
     * The chunks themselves, not a copy, whatever has been read so far.
     */
    public byte[][] getChunks() {
        return chunks;
    }

    /**
     * Steps over used-up and empty chunks; false when no bytes are left.
     */
    private boolean nextChunk() {
        while (chunk < chunks.length && offset == chunks[chunk].length) {
            chunk++;
            offset = 0;
        }
        return chunk < chunks.length;
    }

    @Override
    public int read() {
        if (!nextChunk())
            return -1;
        position++;
        return chunks[chunk][offset++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        if (!nextChunk())
            return -1;
        int n = 0;
        while (n < len && nextChunk()) {
            int count = Math.min(len - n, chunks[chunk].length - offset);
            System.arraycopy(chunks[chunk], offset, b, off + n, count);
            offset += count;
            n += count;
        }
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long skipped = 0;
        while (skipped < n && nextChunk()) {
            int count = (int) Math.min(n - skipped, chunks[chunk].length - offset);
            offset += count;
            skipped += count;
        }
        position += (int) skipped;
        return skipped;
    }

    @Override
    public int available() {
        return size - position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * The read limit does not matter: all bytes stay in memory.
     */
    @Override
    public void mark(int readLimit) {
        markChunk = chunk;
        markOffset = offset;
        markPosition = position;
    }

    @Override
    public void reset() {
        chunk = markChunk;
        offset = markOffset;
        position = markPosition;
    }
}
