package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Growable int array. Builders come from {@code Clasz.ints.newArrayBuilder()}.
 */
public final class IntArrayBuilder {
    private int[] elements = new int[8];
    private int size = 0;

    IntArrayBuilder() {
    }

    public IntArrayBuilder add(int element) {
        if (size == elements.length) elements = Arrays.copyOf(elements, size * 2);
        elements[size++] = element;
        return this;
    }

    /**
     * Returns the added values in order as an exact-length array.
     */
    public int[] build() {
        return Arrays.copyOf(elements, size);
    }
}
