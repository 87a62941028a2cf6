package nl.ixvodex.util;

import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

/**
 * An immutable hash set whose hash function is given by the caller, e.g. a case-insensitive one.
 * Lookups pass the hash and a matcher, so the key may be of another type than the elements. Null
 * elements are never found.
 */
public final class ReadOnlyHashSet<T> {
    private final Object[] elements;
    private final int[] hashes;
    /** Open addressing with linear probing: index + 1 into elements, 0 for a free slot. */
    private final int[] slots;

    public ReadOnlyHashSet(T[] elements, ToIntFunction<? super T> hash) {
        int capacity = Integer.highestOneBit(Math.max(2, elements.length) * 2);
        this.elements = elements.clone();
        this.hashes = new int[elements.length];
        this.slots = new int[capacity];
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] == null) continue;
            hashes[i] = hash.applyAsInt(elements[i]);
            int slot = hashes[i] & (capacity - 1);
            while (slots[slot] != 0) slot = (slot + 1) & (capacity - 1);
            slots[slot] = i + 1;
        }
    }

    /**
     * The first element with this hash for which matches(element, key) holds, or null.
     */
    @SuppressWarnings("unchecked")
    public <K> T get(int hash, K key, BiPredicate<? super T, ? super K> matches) {
        int mask = slots.length - 1;
        for (int slot = hash & mask; slots[slot] != 0; slot = (slot + 1) & mask) {
            int i = slots[slot] - 1;
            if (hashes[i] == hash && matches.test((T) elements[i], key)) return (T) elements[i];
        }
        return null;
    }
}
