package nl.ixvodex.util;

/**
 * A function of three arguments that may throw E.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R, E extends Throwable> {
    /**
     * Returns null for any arguments. Raw, so that it fits every type of TriFunction.
     */
    @SuppressWarnings("rawtypes")
    TriFunction NULL = (a, b, c) -> null;

    R apply(A a, B b, C c) throws E;
}
