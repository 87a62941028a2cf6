/*
 * Wraps one pooled JDBC connection with the bookkeeping a pool needs: a lock held by the thread
 * using it, heartbeat timing, a dead flag kept as the exception that ended it, and a cache of up
 * to 50 idle prepared statements keyed by StatementKey. Callers take the lock with tryLock or
 * tryLockLivingCleanConnection and release it with unlock, which may run on a thread other than
 * the one that locked. Statements finished during use are queued in pendingToCloseStatements;
 * closePendingToCloseStatements then either closes each one or returns it to the cache. When the
 * cache cannot be cleared, the connection is flagged dirty, and tryLockLivingCleanConnection
 * refuses it. toString turns the shared state into a diagnostic line.
 */
package nl.ixvodex.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.ixvodex.sql.DefaultExtendedStatement.NativeStatement;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TransferableLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.String.format;

public class NativeConnection {
    /**
     * Formatter logger, so messages use printf-style %s placeholders, as in the warning in
     * clearPreparedStatementPool.
     */
    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * Sentinel with index -1; toString recognises it by identity and prints "CLOSED" instead of
     * inspecting its state.
     */
    static final NativeConnection CLOSED = new NativeConnection(-1);
    final int index;
    /**
     * Owner can be reassigned, which lets unlock release a lock taken by another thread.
     */
    private final TransferableLock lock = new TransferableLock();
    volatile Connection connection = ClosedConnection.INSTANCE;
    /**
     * Read by isIdle (over 60 s), tryLockLivingCleanConnection (over 1 s asks for a retest) and
     * toString (120 s or more reports the server as not responding).
     */
    volatile ElapsedTime lastHeartbeatElapsedTime = ElapsedTime.start();
    /**
     * Starts true, so a new connection is asked to be retested before first use.
     */
    final AtomicBoolean retestRequested = new AtomicBoolean(true);
    final FastGregorianCalendar calendar = new FastGregorianCalendar(TimeZoneUtils.GMT, Locale.US);
    long queryTimeoutMillis = 0;
    volatile BlockingQueue<NativeConnection> freeConnections = null;
    /**
     * Non-null means dead. The initial value makes a new instance count as dead until this field
     * is cleared.
     */
    volatile Throwable deadlyException = new IOException("initial connect");
    volatile Thread thread = null;
    volatile Thread activeThread = null;
    volatile String allocatedToThreadForReason = null;
    volatile DefaultExtendedStatement runningStatement = null;
    volatile String lastSql = null;
    volatile boolean errorIdleConnectionLogged = false;
    /**
     * Last instance returned by getDateFormat, handed back to FastDateFormat.getInstance on the
     * next call; not volatile, unlike most fields here.
     */
    private FastDateFormat dateFormat = null;
    volatile boolean commitOccurredLocallyOnOtherConnection = false;
    volatile boolean autoCommit = true;
    /**
     * Filled while the connection is in use and drained by closePendingToCloseStatements.
     */
    final ArrayBuilder<NativeStatement> pendingToCloseStatements = NativeStatement.clasz.newArrayBuilder();
    /**
     * Set when the cache could not be cleared fully or the lock was busy;
     * tryLockLivingCleanConnection will not hand out a connection while it is true.
     */
    final AtomicBoolean freePreparedStatementsDirty = new AtomicBoolean();
    /**
     * Plain LinkedHashMap keeps insertion order, so the eldest entry is the first key inserted;
     * putting an existing key replaces the value without moving it.
     */
    final Map<StatementKey, NativeStatement> freePreparedStatements = new LinkedHashMap<StatementKey, NativeStatement>() {
        private static final int MAX_ENTRIES = 50;

        @Override
        protected boolean removeEldestEntry(Map.Entry<StatementKey, NativeStatement> eldest) {
            // Example: adding a 51st distinct key makes size 51, so the first inserted statement
            // is closed and dropped, leaving 50.
            if (size() <= MAX_ENTRIES) return false;
            eldest.getValue().close();
            return true;
        }
    };

    static {
        CLOSED.connection = ClosedConnection.INSTANCE;
    }

    NativeConnection(int index) {
        this.index = index;
    }

    public FastDateFormat getDateFormat(String formatString) {
        final FastDateFormat fdf = FastDateFormat.getInstance(formatString, TimeZoneUtils.GMT, Locale.US, dateFormat);
        dateFormat = fdf;
        return fdf;
    }

    /**
     * True only when no statement is running, a thread is assigned and the last heartbeat is over
     * 60 000 ms old; exactly 60 000 ms still returns false.
     */
    public boolean isIdle() {
        if (runningStatement != null) return false;
        if (thread == null) return false;
        return lastHeartbeatElapsedTime.toMillis() > 60 * 1000;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    /**
     * Changes only the driver connection; the autoCommit field that tryLockLivingCleanConnection
     * reads is not updated here.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    void clearOrMarkDirtyPreparedStatementPool() {
        // Does not wait for the lock: if another thread holds it, the cache is only flagged dirty
        // and cleared later.
        if (!lock.tryLock()) freePreparedStatementsDirty.set(true);
        else try {
            // The lock is held here, so the clear runs with no time limit.
            clearPreparedStatementPool(Timeout.INFINITE);
        } finally {lock.unlock();}
    }

    /**
     * Each closed statement leaves the map. On expiry the map keeps the statements that were not
     * closed and is marked dirty. Close failures are ignored so one bad statement does not stop
     * the rest.
     */
    void clearPreparedStatementPool(Timeout timeout) {
        for (Iterator<NativeStatement> i = freePreparedStatements.values().iterator(); i.hasNext(); ) {
            if (timeout.isExpired()) {
                log.warn("Failed to close all prepared statements within %s", timeout);
                freePreparedStatementsDirty.set(true);
                return;
            }
            NativeStatement nativeStatement = i.next();
            try {
                nativeStatement.close();
            } catch (Exception ignored) {
            }
            // Removal through the iterator is required while walking the values view of the map.
            i.remove();
        }
    }

    /**
     * Takes a snapshot and empties the list before processing it; if one step throws, later
     * statements in the snapshot are neither pooled nor closed, and they are no longer pending.
     */
    void closePendingToCloseStatements() throws SQLException {
        if (pendingToCloseStatements.isEmpty()) return;
        final NativeStatement[] toClose = pendingToCloseStatements.build();
        pendingToCloseStatements.clear();

        ObjectArrayUtils.forEach(toClose, statement -> {
            statement.closePendingToCloseResultSet();
            statement.clearBatch();
            statement.clearParameters();
            // remember to use pooled statement next time
            if (statement.preparedSql == null) statement.close();
            else {
                // The cleanup runnable runs at most once per statement, because it is cleared
                // after running.
                if (statement.cleanupBeforePoolingRunnable != null) {
                    statement.cleanupBeforePoolingRunnable.run();
                    statement.cleanupBeforePoolingRunnable = null;
                }
                NativeStatement old;
                synchronized (freePreparedStatements) {
                    old = freePreparedStatements.put(statement.key, statement);
                }
                // A statement already cached under the same key is displaced and closed, so only
                // one stays per key.
                if (old != null) old.close();
            }
        });
    }

    public boolean isLocked() {
        return lock.getOwner() != null;
    }

    public boolean tryLock(Timeout timeout) {
        if (lock.tryLock()) return true;
        // Tries without waiting first; if that fails, it waits up to the timeout, and a null
        // result from the timed tryLock means no lock was taken.
        if (ObjectUtils.ignoreCloseable(new AutoLock(lock)).tryLock(timeout) == null) return false;
        // Resets errorIdleConnectionLogged whenever the lock is taken by waiting.
        errorIdleConnectionLogged = false;
        return true;
    }

    public boolean tryLock() {
        if (!lock.tryLock()) return false;
        errorIdleConnectionLogged = false;
        return true;
    }

    /**
     * Runs cheap checks before locking so that stale, dirty or transactional connections are
     * skipped without contention. Example: a heartbeat 1500 ms old sets retestRequested and
     * returns false.
     */
    boolean tryLockLivingCleanConnection() {
        if (isDead()) return false;
        if (lastHeartbeatElapsedTime.toMillis() > 1000) {
            retestRequested.set(true);
            return false;
        }
        if (freePreparedStatementsDirty.get()) return false;
        if (!autoCommit) return false;

        if (!lock.tryLock()) return false;
        // deadlyException may have been set between the first check and acquiring the lock, so it
        // is checked again and the lock is released if the connection died.
        if (!isDead()) return true;
        unlock();
        return false;
    }

    public void unlock() {
        // Makes the calling thread the owner first, so unlocking from a thread that did not lock
        // does not fail.
        lock.transferOwnerThread(Thread.currentThread());
        lock.unlock();
    }

    public boolean isDead() {
        return deadlyException != null;
    }

    public boolean isCommitOccurredLocallyOnOtherConnection() {
        return commitOccurredLocallyOnOtherConnection;
    }

    public void setCommitOccurredLocallyOnOtherConnection(boolean commitOccurredLocallyOnOtherConnection) {
        this.commitOccurredLocallyOnOtherConnection = commitOccurredLocallyOnOtherConnection;
    }

    @Override
    public String toString() {
        if (this == CLOSED) return "CLOSED";
        return toString(false);
    }

    /**
     * Set skipNotRespondingCheck to leave out the heartbeat age from a free connection's
     * description.
     */
    public String toString(boolean skipNotRespondingCheck) {
        final Thread lockOwner = lock.getOwner();
        //copy volatile's
        DefaultExtendedStatement runningStatement = this.runningStatement;
        // Volatiles are copied once so each check and the message use the same values.
        final String allocatedToThreadForReason = this.allocatedToThreadForReason;
        final Thread thread = this.thread;
        if (lockOwner == null) {
            // Example: a free connection with a heartbeat 130 000 ms old reports not responding
            // unless the check is skipped.
            if (!skipNotRespondingCheck && lastHeartbeatElapsedTime.toMillis() >= 120000)
                return format("free but server not responding for %s", lastHeartbeatElapsedTime);
            if (allocatedToThreadForReason != null && thread != null)
                return "free but allocated to " + thread + " for reason " + allocatedToThreadForReason;
            return "free";
        }
        // Adds the parent-thread text only when the assigned thread is the current lock owner.
        final String parentThreadDescription = thread != lockOwner ? "" : " parent thread " + thread;
        if (runningStatement != null)
            return format(" running for %s %s by thread %s %s", lastHeartbeatElapsedTime, runningStatement.getSqlWithParameters(), lockOwner, parentThreadDescription);
        else
            return format("used by thread %s %s but not running any query for %s", lockOwner, parentThreadDescription, lastHeartbeatElapsedTime);
    }
}
