package nl.ixvodex.util.function;

/**
 * {@link java.lang.Runnable} that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface Runnable<E extends Throwable> {
    void run() throws E;

    /**
     * A runnable that does nothing.
     */
    static <E extends Throwable> Runnable<E> none() {
        return () -> { };
    }
}
