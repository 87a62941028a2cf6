package nl.ixvodex.util.function;

/**
 * {@link java.util.function.BiConsumer} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface BiConsumer<T, U, E extends Throwable> {
    void accept(T t, U u) throws E;
}
