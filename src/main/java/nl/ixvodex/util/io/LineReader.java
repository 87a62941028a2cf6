package nl.ixvodex.util.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line. By default lines that are empty or blank, and lines whose first
 * non-blank character is '#', are skipped; both can be switched off.
 */
public class LineReader implements Closeable {
    private final BufferedReader reader;
    private char commentLinePrefix = '#';
    private boolean skipEmptyLines = true;

    /**
     * @param source where the text comes from, such as a file name; the reader reports nothing
     *               itself, so it does not use it
     */
    public LineReader(Reader reader, String source) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * Lines starting with this character, after leading blanks, are skipped; (char) 0 skips none.
     */
    public void setCommentLinePrefix(char commentLinePrefix) {
        this.commentLinePrefix = commentLinePrefix;
    }

    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    /**
     * The next line that is not skipped, as it stands and without its line terminator, or null
     * at the end of the text.
     */
    public String readLine() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String stripped = line.strip();
            if (skipEmptyLines && stripped.isEmpty())
                continue;
            if (commentLinePrefix != 0 && !stripped.isEmpty() && stripped.charAt(0) == commentLinePrefix)
                continue;
            return line;
        }
        return null;
    }

    /**
     * Closes the wrapped reader.
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }
}
