package nl.ixvodex.util.function;

/**
 * {@link java.util.function.Function} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface Function<T, R, E extends Throwable> {
    R apply(T t) throws E;
}
