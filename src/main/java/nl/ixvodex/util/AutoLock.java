package nl.ixvodex.util;

/**
 * Takes a {@link TransferableLock} for use in try-with-resources; close() unlocks it.
 */
public final class AutoLock implements AutoCloseable {
    private final TransferableLock lock;

    public AutoLock(TransferableLock lock) {
        this.lock = lock;
    }

    /**
     * Waits until the lock is held and returns this.
     */
    public AutoLock lock() {
        lock.lock();
        return this;
    }

    /**
     * Waits up to the timeout. Returns this once the lock is held, or null when the time ran out.
     */
    public AutoLock tryLock(Timeout timeout) {
        return lock.tryLock(timeout) ? this : null;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
