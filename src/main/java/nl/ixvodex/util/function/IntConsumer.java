package nl.ixvodex.util.function;

/**
 * {@link java.util.function.IntConsumer} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface IntConsumer<E extends Throwable> {
    void accept(int value) throws E;
}
