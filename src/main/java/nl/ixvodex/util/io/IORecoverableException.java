package nl.ixvodex.util.io;

import java.io.IOException;

/**
 * I/O failure after which the whole operation may be retried, such as a blob that changed while
 * it was read in parts.
 */
public class IORecoverableException extends IOException {
    private static final long serialVersionUID = 1L;

    public IORecoverableException(String message) {
        super(message);
    }

    public IORecoverableException(Throwable cause) {
        super(cause);
    }
}
