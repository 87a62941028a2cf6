package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out keys that are unique within the process.
 */
public final class IdentityKey {
    private static final AtomicLong last = new AtomicLong();

    private IdentityKey() {
    }

    /**
     * A new key, larger than all keys handed out before.
     */
    public static long next() {
        return last.incrementAndGet();
    }
}
