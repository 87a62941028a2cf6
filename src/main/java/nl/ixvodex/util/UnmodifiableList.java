package nl.ixvodex.util;

/**
 * A read-only list.
 */
public interface UnmodifiableList<T> {
    int size();

    /**
     * The element at the 0-based index.
     */
    T get(int index);

    boolean contains(T element);
}
