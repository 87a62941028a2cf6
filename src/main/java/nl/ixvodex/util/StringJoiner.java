/*
 * Wraps java.util.StringJoiner, dropping null and empty texts so only present ones are joined,
 * without prefix or suffix.
 */
package nl.ixvodex.util;

/**
 * Joins texts with a separator, leaving out null and empty texts.
 */
public final class StringJoiner {
    private final java.util.StringJoiner joiner;

    private StringJoiner(String separator) {
        this.joiner = new java.util.StringJoiner(separator);
    }

    public static StringJoiner newSkipMissing(String separator) {
        return new StringJoiner(separator);
    }

    public StringJoiner add(String text) {
        // E.g. "a", null, "b" with "-" gives "a-b", not "a--b".
        if (text != null && !text.isEmpty()) joiner.add(text);
        return this;
    }

    @Override
    public String toString() {
        return joiner.toString();
    }
}
