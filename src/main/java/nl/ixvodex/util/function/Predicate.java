package nl.ixvodex.util.function;

/**
 * {@link java.util.function.Predicate} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface Predicate<T, E extends Throwable> {
    boolean test(T t) throws E;
}
