package nl.ixvodex.util;

import java.util.ArrayDeque;

/**
 * Counts bytes in one-second buckets, so that the throughput over a past period can be read.
 * Buckets older than the history are dropped. Thread-safe.
 */
public class SpeedMonitor {
    /** One hour. */
    private static final long HISTORY_SECONDS = 60 * 60;

    /** {second, bytes} pairs, oldest first. */
    private final ArrayDeque<long[]> buckets = new ArrayDeque<>();
    private long startMillis = nowMillis();
    private long totalBytes = 0;

    private static long nowMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Records bytes read now.
     */
    public synchronized void logBytes(long bytes) {
        long second = nowMillis() / 1000;
        long[] last = buckets.peekLast();
        if (last != null && last[0] == second) last[1] += bytes;
        else buckets.addLast(new long[]{second, bytes});
        totalBytes += bytes;
        while (buckets.peekFirst()[0] <= second - HISTORY_SECONDS) buckets.removeFirst();
    }

    /**
     * Bytes per second logged during the last pastMillis, or since the last reset when that is
     * more recent.
     */
    public synchronized double getAverageBytesPerSecond(long pastMillis) {
        long now = nowMillis();
        long period = Math.max(1, Math.min(pastMillis, now - startMillis));
        long fromSecond = (now - period) / 1000;
        long bytes = 0;
        for (long[] bucket : buckets)
            if (bucket[0] >= fromSecond) bytes += bucket[1];
        return bytes * 1000.0 / period;
    }

    /**
     * All bytes logged since creation.
     */
    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Starts the average afresh; the total is kept.
     */
    public synchronized void reset() {
        buckets.clear();
        startMillis = nowMillis();
    }
}
