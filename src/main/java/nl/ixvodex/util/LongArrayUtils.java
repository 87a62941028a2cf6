package nl.ixvodex.util;

public final class LongArrayUtils {
    private LongArrayUtils() {
    }

    public static long sum(long[] a) {
        long sum = 0;
        for (long value : a)
            sum += value;
        return sum;
    }
}
