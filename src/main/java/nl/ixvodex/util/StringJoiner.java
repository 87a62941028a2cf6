package nl.ixvodex.util;

/**
 * Joins texts with a separator.
 */
public final class StringJoiner {
    private final String separator;
    private final boolean skipMissing;
    private final StringBuilder sb = new StringBuilder();
    private boolean empty = true;

    private StringJoiner(String separator, boolean skipMissing) {
        this.separator = separator;
        this.skipMissing = skipMissing;
    }

    /**
     * A joiner that leaves out null and empty texts.
     */
    public static StringJoiner newSkipMissing(String separator) {
        return new StringJoiner(separator, true);
    }

    public StringJoiner add(String text) {
        if (skipMissing && (text == null || text.isEmpty())) return this;
        if (!empty) sb.append(separator);
        sb.append(text);
        empty = false;
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
