package nl.ixvodex.util;

import java.awt.EventQueue;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Throws Interruption when the current thread has been interrupted; the flag is cleared.
     */
    public static void checkInterrupted() {
        if (Thread.interrupted()) throw new Interruption();
    }

    public static boolean isEventDispatchThread() {
        return EventQueue.isDispatchThread();
    }

    public static void interrupt(Thread thread) {
        thread.interrupt();
    }
}
