package nl.ixvodex.util;

public final class IntArrayUtils {
    private IntArrayUtils() {
    }

    /**
     * Whether no element is smaller than the one before it; true for 0 or 1 elements.
     */
    public static boolean isAscending(int[] a) {
        for (int i = 1; i < a.length; i++)
            if (a[i] < a[i - 1]) return false;
        return true;
    }
}
