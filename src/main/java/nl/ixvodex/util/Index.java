package nl.ixvodex.util;

/**
 * A mutable counter for use inside lambdas: next() gives 0, 1, 2, ...
 */
public final class Index {
    private int next = 0;

    public int next() {
        return next++;
    }
}
