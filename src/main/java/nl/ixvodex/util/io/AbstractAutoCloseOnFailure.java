package nl.ixvodex.util.io;

import nl.ixvodex.util.function.Consumer;

/**
 * State and markSuccessful methods of {@link AutoCloseOnFailure}. The methods are declared in this
 * non-generic class so that they keep their generic signatures when called on a raw
 * AutoCloseOnFailure, as most callers do; on a raw type, the methods declared in a generic class
 * lose theirs.
 */
abstract class AbstractAutoCloseOnFailure {
    final AutoCloseable resource;
    boolean successful = false;

    AbstractAutoCloseOnFailure(AutoCloseable resource) {
        this.resource = resource;
    }

    /**
     * Marks the block successful, so close leaves the resource alone, and returns result as it
     * is: typically the object that now owns the resource.
     */
    public <R> R markSuccessful(R result) {
        successful = true;
        return result;
    }

    /**
     * Runs action on the resource. If it returns normally, marks the block successful and returns
     * the resource; if it throws, the block stays unsuccessful, so close closes the resource.
     */
    @SuppressWarnings("unchecked")
    public <R, E extends Throwable> R markSuccessful(Consumer<R, E> action) throws E {
        R r = (R) resource;
        action.accept(r);
        successful = true;
        return r;
    }
}
