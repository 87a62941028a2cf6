package nl.ixvodex.util.function;

/**
 * {@link java.util.function.LongConsumer} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface LongConsumer<E extends Throwable> {
    /**
     * A consumer that ignores every value.
     */
    LongConsumer<Error> NULL = value -> { };

    void accept(long value) throws E;
}
