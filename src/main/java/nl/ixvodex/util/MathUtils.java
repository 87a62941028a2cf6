package nl.ixvodex.util;

import java.util.function.IntSupplier;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * value when it is not negative, otherwise the fallback's value.
     */
    public static int defaultIfNegative(int value, IntSupplier fallback) {
        return value >= 0 ? value : fallback.getAsInt();
    }
}
