/*
 * Sums a long array by streaming it; an empty array gives 0.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class LongArrayUtils {
    private LongArrayUtils() {
    }

    public static long sum(long[] a) {
        return Arrays.stream(a).sum();
    }
}
