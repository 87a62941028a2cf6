package nl.ixvodex.util;

/**
 * A deadline that starts when the timeout is created. {@link #INFINITE} never expires.
 */
public final class Timeout {
    public static final Timeout INFINITE = new Timeout(Long.MAX_VALUE);

    private final long millis;
    private final long deadlineNanos;
    private final boolean infinite;

    /**
     * Expires millis milliseconds from now; Long.MAX_VALUE (or any span too long for nanoTime)
     * never expires.
     */
    public Timeout(long millis) {
        this.millis = millis;
        this.infinite = millis >= Long.MAX_VALUE / 1_000_000L;
        this.deadlineNanos = infinite ? 0 : System.nanoTime() + millis * 1_000_000L;
    }

    public boolean isExpired() {
        return getTimeLeftMillis() == 0;
    }

    /**
     * Never negative, and Long.MAX_VALUE for an infinite timeout.
     */
    public long getTimeLeftMillis() {
        if (infinite) return Long.MAX_VALUE;
        return Math.max(0, (deadlineNanos - System.nanoTime()) / 1_000_000L);
    }

    @Override
    public String toString() {
        return infinite ? "infinite" : DateUtils.formatTimeSpanMillis(millis);
    }
}
