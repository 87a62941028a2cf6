package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts occurrences per key. Counters come from {@link Clasz#newCounter(int)}.
 */
public final class ObjectCounter<T> {
    private final Map<T, Integer> counts;

    ObjectCounter(int expectedSize) {
        this.counts = new HashMap<>(expectedSize);
    }

    /**
     * Returns the count after incrementing, so the first call for a key gives 1.
     */
    public int increment(T key) {
        return counts.merge(key, 1, Integer::sum);
    }
}
