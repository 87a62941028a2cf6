package nl.ixvodex.util.function;

/**
 * {@link java.util.function.IntPredicate} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface IntPredicate<E extends Throwable> {
    boolean test(int value) throws E;
}
