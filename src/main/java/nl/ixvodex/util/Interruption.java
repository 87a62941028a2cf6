package nl.ixvodex.util;

/**
 * Unchecked signal that the current thread was interrupted. Its interrupt flag has been cleared;
 * code that swallows an Interruption sets it again with {@link ThreadUtils#interrupt(Thread)}.
 */
public class Interruption extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public Interruption() {
        super("interrupted");
    }
}
