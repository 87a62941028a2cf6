package nl.ixvodex.util;

/**
 * Thrown when an element or key to be added is already present.
 */
public class DuplicateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateException(String message) {
        super(message);
    }
}
