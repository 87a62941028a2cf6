package nl.ixvodex.util.text;

/**
 * Maps a piece of text, such as a word or the inside of a tag, to its replacement.
 */
@FunctionalInterface
public interface Translator {
    String translate(String text);
}
