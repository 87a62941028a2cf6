package nl.ixvodex.util;

import java.util.stream.IntStream;

/**
 * Growable int array. Builders come from {@code Clasz.ints.newArrayBuilder()}.
 */
public final class IntArrayBuilder {
    private final IntStream.Builder elements = IntStream.builder();

    IntArrayBuilder() {
    }

    public IntArrayBuilder add(int element) {
        elements.add(element);
        return this;
    }

    /**
     * Returns the added values in order as an exact-length array. Call it once, after the last add.
     */
    public int[] build() {
        return elements.build().toArray();
    }
}
