package nl.ixvodex.util;

/**
 * A stopwatch started by {@link #start()}.
 */
public final class ElapsedTime {
    private final long startNanos;

    private ElapsedTime(long startNanos) {
        this.startNanos = startNanos;
    }

    public static ElapsedTime start() {
        return new ElapsedTime(System.nanoTime());
    }

    public long toNanos() {
        return System.nanoTime() - startNanos;
    }

    public long toMillis() {
        return toNanos() / 1_000_000L;
    }

    /**
     * The time elapsed so far, e.g. "2 min 5 s".
     */
    @Override
    public String toString() {
        return DateUtils.formatTimeSpanMillis(toMillis());
    }
}
