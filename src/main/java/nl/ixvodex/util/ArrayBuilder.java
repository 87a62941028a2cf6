package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Growable array of a fixed component type. Builders come from {@link Clasz#newArrayBuilder()}.
 */
public final class ArrayBuilder<T> {
    private final Clasz<T> clasz;
    private final List<T> elements = new ArrayList<>();

    ArrayBuilder(Clasz<T> clasz) {
        this.clasz = clasz;
    }

    /**
     * Adds the element at the end.
     */
    public ArrayBuilder<T> add(T element) {
        elements.add(element);
        return this;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.clear();
    }

    /**
     * Returns the added elements in order as an exact-length array. The builder keeps them.
     */
    public T[] build() {
        return elements.toArray(clasz.emptyArray());
    }
}
