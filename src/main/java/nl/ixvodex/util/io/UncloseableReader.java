package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that reads from another reader but leaves it open on close. A subclass that owns the
 * wrapped reader closes it itself.
 */
public class UncloseableReader extends Reader {
    private final Reader reader;

    public UncloseableReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads one character straight from the wrapped reader, not through
     * {@link #read(char[], int, int)}, so a subclass that overrides both sees each character once.
     */
    @Override
    public int read() throws IOException {
        return reader.read();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    /**
     * Does nothing: the wrapped reader stays open.
     */
    @Override
    public void close() {
    }
}
