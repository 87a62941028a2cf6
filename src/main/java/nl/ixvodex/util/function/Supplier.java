package nl.ixvodex.util.function;

/**
 * {@link java.util.function.Supplier} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface Supplier<T, E extends Throwable> {
    T get() throws E;
}
