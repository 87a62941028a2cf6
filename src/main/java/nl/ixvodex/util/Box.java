/*
 * Holds two values of independent types, set once in the constructor; null is accepted for either.
 */
package nl.ixvodex.util;

/**
 * An immutable pair of values.
 */
public class Box<A, B> {
    private final A first;
    private final B second;

    public Box(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
