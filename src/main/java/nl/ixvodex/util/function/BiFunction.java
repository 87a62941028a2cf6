package nl.ixvodex.util.function;

/**
 * {@link java.util.function.BiFunction} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface BiFunction<T, U, R, E extends Throwable> {
    R apply(T t, U u) throws E;
}
