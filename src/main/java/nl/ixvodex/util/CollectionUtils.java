package nl.ixvodex.util;

import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Adds element; throws DuplicateException when it is already present.
     */
    public static <E> void extend(Set<E> set, E element) {
        if (!set.add(element)) throw new DuplicateException("Duplicate element " + element);
    }

    /**
     * Puts the entry; throws DuplicateException when the key is already present.
     */
    public static <K, V> void extend(Map<K, V> map, K key, V value) {
        if (map.containsKey(key)) throw new DuplicateException("Duplicate key " + key);
        map.put(key, value);
    }
}
