package nl.ixvodex.util.io;

import nl.ixvodex.util.ExceptionUtils;

/**
 * Guards a resource in a try-with-resources block until its ownership is handed on:
 * close closes the resource unless markSuccessful was called first. A block that ends by an
 * exception, or returns without calling markSuccessful, so closes the resource; a block that
 * calls markSuccessful leaves it open for its new owner.
 * <pre>
 * try (AutoCloseOnFailure&lt;Connection&gt; c = new AutoCloseOnFailure&lt;&gt;(driver.connect(url, info))) {
 *     return c.markSuccessful(this::init); // closed if init throws
 * }
 * </pre>
 * The resource may be null; then there is nothing to close.
 */
public class AutoCloseOnFailure<T extends AutoCloseable> extends AbstractAutoCloseOnFailure implements AutoCloseable {

    public AutoCloseOnFailure(T resource) {
        super(resource);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) resource;
    }

    public boolean isNull() {
        return resource == null;
    }

    /**
     * Closes the resource unless the block was marked successful. A failure to close is logged,
     * not thrown, so it never hides the exception that ended the block.
     */
    @Override
    public void close() {
        if (!successful)
            ExceptionUtils.close(resource);
    }
}
