package nl.ixvodex.util;

import java.text.Normalizer;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import nl.ixvodex.util.text.Translator;

/**
 * String helpers. Where a searched part is absent, the methods return null (or -1 for indexes).
 */
public final class TextUtils {
    private TextUtils() {
    }

    // Splitting

    /**
     * Splits at every separator and keeps empty parts, so parts keep their position: "a;;b"
     * gives "a", "", "b".
     */
    public static String[] split(String s, char separator) {
        return s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    /**
     * Splits at separators outside quotes and drops empty parts; the quote characters themselves
     * are removed. E.g. {@code #if "A B" C} split at ' ' with '"' gives "#if", "A B", "C". A quote
     * of 0 turns quoting off.
     */
    public static String[] split(String s, char separator, char quote) {
        ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0 && c == quote) quoted = !quoted;
            else if (c == separator && !quoted) {
                if (part.length() > 0) b.add(part.toString());
                part.setLength(0);
            } else part.append(c);
        }
        if (part.length() > 0) b.add(part.toString());
        return b.build();
    }

    // Comparing and searching

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return indexOfIgnoreCase(s, part, 0) != -1;
    }

    /**
     * The first index at or after from where part occurs ignoring case, or -1.
     */
    public static int indexOfIgnoreCase(String s, String part, int from) {
        for (int i = Math.max(0, from), last = s.length() - part.length(); i <= last; i++)
            if (s.regionMatches(true, i, part, 0, part.length())) return i;
        return -1;
    }

    /**
     * A hash that is equal for strings that are equalsIgnoreCase; 0 for null.
     */
    public static int hash32IgnoreCase(String s) {
        if (s == null) return 0;
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(codePoint));
            i += Character.charCount(codePoint);
        }
        return h;
    }

    public static int countChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == c) count++;
        return count;
    }

    // Extracting

    /**
     * The text before the first c, or null when c is absent.
     */
    public static String leftFrom(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? null : s.substring(0, i);
    }

    /**
     * The text after the first c, or null when c is absent.
     */
    public static String rightFrom(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? null : s.substring(i + 1);
    }

    /**
     * The text after the first start up to the next end, or up to the end of s when end is
     * absent. Null when start is absent.
     */
    public static String getTextBetween(String s, String start, String end) {
        int i = s.indexOf(start);
        if (i == -1) return null;
        i += start.length();
        int j = s.indexOf(end, i);
        return j == -1 ? s.substring(i) : s.substring(i, j);
    }

    /**
     * The text between the first open and the next close after it, or null when either is
     * absent.
     */
    public static String getTextBetweenChars(String s, char open, char close) {
        int i = s.indexOf(open);
        if (i == -1) return null;
        int j = s.indexOf(close, i + 1);
        return j == -1 ? null : s.substring(i + 1, j);
    }

    public static String defaultIfNull(String s, String defaultValue) {
        return s != null ? s : defaultValue;
    }

    /**
     * The trimmed text, or null for null or blank text.
     */
    public static String trimToNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * The longest prefix whose UTF-8 encoding has at most maxBytes bytes; characters are never
     * cut in half.
     */
    public static String leftUtf(String s, int maxBytes) {
        int bytes = 0;
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            bytes += codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes > maxBytes) return s.substring(0, i);
            i += Character.charCount(codePoint);
        }
        return s;
    }

    /**
     * Removes diacritics, e.g. "Café" gives "Cafe". Null gives null.
     */
    public static String stripAccents(String s) {
        if (s == null) return null;
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // Replacing

    /**
     * Replaces every occurrence of find literally (no regular expression).
     */
    public static String replaceAll(String s, String find, String replacement) {
        return s.replace(find, replacement);
    }

    /**
     * Replaces each tag, open and close included, by the translation of its inside. Tags are
     * handled left to right; text outside tags is copied. A nested, unopened or unclosed tag
     * throws ParseException.
     */
    public static String replaceTags(String s, char open, char close, Translator translator) throws ParseException {
        StringBuilder sb = new StringBuilder(s.length());
        int tagStart = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == open) {
                if (tagStart != -1) throw new ParseException("Nested '" + open + "' in " + s, i);
                tagStart = i;
            } else if (c == close) {
                if (tagStart == -1) throw new ParseException("'" + close + "' without '" + open + "' in " + s, i);
                sb.append(translator.translate(s.substring(tagStart + 1, i)));
                tagStart = -1;
            } else if (tagStart == -1) sb.append(c);
        }
        if (tagStart != -1) throw new ParseException("'" + open + "' without '" + close + "' in " + s, tagStart);
        return sb.toString();
    }

    /**
     * Passes each word (a run of letters, digits and '_') through the translator and copies the
     * separators between words unchanged.
     */
    public static String replaceWordsAndSeparators(String s, Translator translator) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int start = i;
            if (isWordChar(s.charAt(i))) {
                while (i < s.length() && isWordChar(s.charAt(i))) i++;
                sb.append(translator.translate(s.substring(start, i)));
            } else {
                while (i < s.length() && !isWordChar(s.charAt(i))) i++;
                sb.append(s, start, i);
            }
        }
        return sb.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // Joining

    public static String join(String[] a, char separator) {
        return join(a, separator, (char) 0);
    }

    public static String join(String[] a, String separator) {
        return String.join(separator, a);
    }

    /**
     * Joins the elements, each between quote characters unless quote is 0.
     */
    public static String join(String[] a, char separator, char quote) {
        return join(a, Function.identity(), separator, quote);
    }

    public static <T> String join(T[] a, Function<? super T, String> toString, char separator, char quote) {
        return join(Arrays.asList(a), toString, separator, quote);
    }

    public static <T> String join(Iterable<T> a, Function<? super T, String> toString, char separator, char quote) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T element : a) {
            if (first) first = false;
            else sb.append(separator);
            if (quote != 0) sb.append(quote);
            sb.append(toString.apply(element));
            if (quote != 0) sb.append(quote);
        }
        return sb.toString();
    }

    // Other

    /**
     * Interns the elements in place; nulls stay null.
     */
    public static void intern(String[] a) {
        for (int i = 0; i < a.length; i++)
            if (a[i] != null) a[i] = a[i].intern();
    }
}
