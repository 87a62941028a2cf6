package nl.ixvodex.util;

import java.util.Arrays;

public final class StringArrayUtils {
    private StringArrayUtils() {
    }

    /**
     * Whether a holds an element equal to s (case-sensitive).
     */
    public static boolean contains(String[] a, String s) {
        return Arrays.asList(a).contains(s);
    }

    /**
     * The greatest length among a[from] .. a[to - 1]; 0 for an empty range.
     */
    public static int getMaxLength(String[] a, int from, int to) {
        int max = 0;
        for (int i = from; i < to; i++)
            max = Math.max(max, a[i].length());
        return max;
    }
}
