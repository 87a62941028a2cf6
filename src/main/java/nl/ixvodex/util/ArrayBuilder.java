package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Growable array of a fixed component type. Builders come from {@link Clasz#newArrayBuilder()}.
 */
public final class ArrayBuilder<T> {
    private final Clasz<T> clasz;
    private T[] elements;
    private int size = 0;

    ArrayBuilder(Clasz<T> clasz) {
        this.clasz = clasz;
        this.elements = clasz.newArray(8);
    }

    /**
     * Adds the element at the end.
     */
    public ArrayBuilder<T> add(T element) {
        if (size == elements.length) elements = Arrays.copyOf(elements, size * 2);
        elements[size++] = element;
        return this;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        Arrays.fill(elements, 0, size, null);
        size = 0;
    }

    /**
     * Returns the added elements in order as an exact-length array. The builder keeps them.
     */
    public T[] build() {
        return size == 0 ? clasz.emptyArray() : Arrays.copyOf(elements, size);
    }
}
