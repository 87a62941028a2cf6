package nl.ixvodex.util.function;

/**
 * {@link java.util.function.Consumer} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface Consumer<T, E extends Throwable> {
    void accept(T t) throws E;

    /**
     * A consumer that does nothing.
     */
    static <T, E extends Throwable> Consumer<T, E> none() {
        return t -> { };
    }
}
