package nl.ixvodex.util;

/**
 * Notified of an event, e.g. with the thread concerned.
 */
@FunctionalInterface
public interface Listener<T> {
    void onEvent(T value);
}
