package nl.ixvodex.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A non-reentrant lock that records its owner thread. Unlike a ReentrantLock, ownership can be
 * handed to another thread with {@link #transferOwnerThread(Thread)}, which may then unlock it.
 * Blocking and timed acquisition go through {@link AutoLock}.
 */
public final class TransferableLock {
    private final Semaphore semaphore = new Semaphore(1);
    private volatile Thread owner = null;

    /**
     * Takes the lock if it is free, without waiting.
     */
    public boolean tryLock() {
        if (!semaphore.tryAcquire()) return false;
        owner = Thread.currentThread();
        return true;
    }

    void lock() {
        semaphore.acquireUninterruptibly();
        owner = Thread.currentThread();
    }

    /**
     * Waits up to the time left on the timeout. An interrupt while waiting throws Interruption.
     */
    boolean tryLock(Timeout timeout) {
        try {
            if (!semaphore.tryAcquire(timeout.getTimeLeftMillis(), TimeUnit.MILLISECONDS)) return false;
        } catch (InterruptedException e) {
            throw new Interruption();
        }
        owner = Thread.currentThread();
        return true;
    }

    /**
     * Releases the lock. Only the owner thread may call this.
     */
    public void unlock() {
        if (owner != Thread.currentThread())
            throw new IllegalMonitorStateException("Lock owned by " + owner + ", not by " + Thread.currentThread());
        owner = null;
        semaphore.release();
    }

    /**
     * The thread holding the lock, or null when it is free.
     */
    public Thread getOwner() {
        return owner;
    }

    /**
     * Makes thread the owner of the held lock, so that it can unlock it.
     */
    public void transferOwnerThread(Thread thread) {
        owner = thread;
    }
}
