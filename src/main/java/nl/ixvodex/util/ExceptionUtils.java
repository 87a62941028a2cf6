package nl.ixvodex.util;

import java.util.concurrent.Callable;

import nl.ixvodex.util.function.Runnable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExceptionUtils {
    private static final Logger log = LogManager.getFormatterLogger();

    private ExceptionUtils() {
    }

    /**
     * Whether the message of t or of one of its causes contains text.
     */
    public static boolean messageContains(Throwable t, String text) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && message.contains(text)) return true;
        }
        return false;
    }

    public static boolean messageContainsAnyOf(Throwable t, String... texts) {
        for (String text : texts)
            if (messageContains(t, text)) return true;
        return false;
    }

    /**
     * The last throwable of the cause chain, t itself when it has no cause.
     */
    public static Throwable getDeepestCause(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t;
    }

    /**
     * Runs runnable; anything it throws is logged, not propagated.
     */
    public static void run(Runnable<?> runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            log.error("Ignored failure", t);
        }
    }

    /**
     * Closes closeable, if not null; a failure is logged, not propagated.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) run(closeable::close);
    }

    public static void illegalStateWhen(boolean condition, String message) {
        if (condition) throw new IllegalStateException(message);
    }

    /**
     * Returns callable's result; a checked exception is rethrown wrapped in a RuntimeException.
     */
    public static <T> T uncheck(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws t unchanged, checked or not, without declaring it. The return type lets callers
     * write {@code throw sneakyThrow(e)}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The message of t, or t.toString() when it has none.
     */
    public static String getMessage(Throwable t) {
        String message = t.getMessage();
        return message != null ? message : t.toString();
    }
}
