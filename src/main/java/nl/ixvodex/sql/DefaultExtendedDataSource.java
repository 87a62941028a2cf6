package nl.ixvodex.sql;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;
import java.util.stream.Stream;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.io.IORecoverableException;

import org.apache.logging.log4j.LogManager;

/**
 * Pool of NativeConnection slots for one database. The slots start dead and are connected by
 * initConnections; each checkout locks a slot and wraps it in a new DefaultExtendedConnection,
 * closing that connection hands the slot back. Dead slots are reconnected on the next checkout or
 * by the monitor thread. The data source helpers check out a connection, run, hand it back, and
 * retry on another connection after a recoverable failure.
 */
public abstract class DefaultExtendedDataSource implements ExtendedDataSource {
    private static final org.apache.logging.log4j.Logger log = LogManager.getFormatterLogger();

    /**
     * Live data sources. A subclass adds itself once its connections are open; close() removes
     * it. Those still open at JVM exit are closed then, so embedded databases shut down cleanly.
     */
    protected static final Set<DefaultExtendedDataSource> DATA_SOURCES = new CopyOnWriteArraySet<>();

    /**
     * Attempts of the data source helpers before a recoverable failure is passed on.
     */
    private static final int ATTEMPT_COUNT = 3;
    private static final long DEFAULT_CONNECT_TIMEOUT_MILLIS = 30 * 1000L;
    private static final long CLOSE_TIMEOUT_MILLIS = 5 * 1000L;
    private static final int KEEP_ALIVE_TIMEOUT_SECONDS = 10;
    private static final long MONITOR_INTERVAL_MILLIS = 1000L;
    /**
     * A free slot without heartbeat for this long is kept alive by the monitor thread.
     */
    private static final long MONITOR_KEEP_ALIVE_MILLIS = 60 * 1000L;
    private static final long SERVER_TIME_UPDATE_MILLIS = 60 * 1000L;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (DefaultExtendedDataSource dataSource : DATA_SOURCES)
                dataSource.close();
        }, "Close data sources"));
    }

    private final long identityKey = IdentityKey.next();
    protected final Driver driverInstance;
    protected final UrlUserPassword urlUserPassword;
    protected final String applicationName;
    /**
     * Applied to each SQL text, before toNativeSql, when a statement is prepared.
     */
    protected final BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor;
    /**
     * Column-type override handed to MemoryResultSetMetaData; may return null to keep the
     * driver's type.
     */
    protected final TriFunction<String, ResultSetMetaData, Integer, Integer, SQLException> resultSetMetaDataType;
    private final String databaseTypeName;
    private final ServerTime serverTime;
    private final TableModificationTimes tableModificationTimes;
    private final boolean allowEventDispatchThreadConnection;
    private final boolean validateOnReturnToPool;
    private final ExtendedDataSource local;
    /**
     * Set once the first native connection was created and never cleared again.
     */
    protected volatile boolean oneNativeConnectionSuccessfullyCreated = false;

    private final NativeConnection[] connections;
    /**
     * The native auto-commit of each slot's connection as createNativeConnection returned it;
     * restored when a connection comes back to the pool.
     */
    private final boolean[] initialAutoCommit;
    /**
     * Free slots. The same queue serves again after closeNativeConnections and initConnections,
     * so a thread waiting for a slot meanwhile gets one afterwards.
     */
    private final BlockingQueue<NativeConnection> freeConnections = new LinkedBlockingQueue<>();
    private final Set<DefaultExtendedConnection> issuedConnections = new CopyOnWriteArraySet<>();

    private final Listeners beforeGetConnectionListeners = new Listeners();
    private final Listeners beforeCommitListeners = new Listeners();
    private final Listeners queryFinishedListeners = new Listeners();
    private final ThreadLocal<Long> sqlTimeOutExceptionMillis = new ThreadLocal<>();

    private final SpeedMonitor readMonitor = new SpeedMonitor();
    private final LongAdder connectionAcquireNanos = new LongAdder();
    private final LongAdder connectingToServerNanos = new LongAdder();
    private final LongAdder totalWriteCount = new LongAdder();
    private final LongAdder totalQueryNanos = new LongAdder();
    private final LongAdder totalReadFromBlobHandleNanos = new LongAdder();
    private final LongAdder totalQueryCount = new LongAdder();
    private final LongAdder totalQueryRowCount = new LongAdder();
    private volatile long logQueryMinimalExecutionMillis = Long.MAX_VALUE;

    private final AtomicInteger reconnecting = new AtomicInteger();
    private volatile String databaseProductVersion = null;
    private volatile int databaseMajorVersion = -1;
    private volatile int databaseMinorVersion = -1;
    private volatile ElapsedTime serverTimeUpdated = null;
    private volatile long unusedDiskspace = 0;
    private volatile boolean repairCompactAndDefragRunning = false;
    private volatile PrintWriter logWriter = null;
    private volatile int loginTimeout = 0;

    private Thread monitorThread = null;
    /**
     * Runs the work of executeLater; its thread starts with the first task.
     */
    private final ExecutorService laterExecutor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "Execute later " + getUrl());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed = false;

    /**
     * Opens no connection: subclasses set their own fields first, because createNativeConnection
     * reads them, and then call initConnections.
     */
    protected DefaultExtendedDataSource(Driver driverInstance, UrlUserPassword urlUserPassword, String applicationName,
                                        BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor,
                                        TriFunction<String, ResultSetMetaData, Integer, Integer, SQLException> resultSetMetaDataType,
                                        String databaseTypeName, ServerTime serverTime, TableModificationTimes tableModificationTimes,
                                        int connectionCount, boolean allowEventDispatchThreadConnection,
                                        boolean validateOnReturnToPool, ExtendedDataSource local) throws SQLException {
        this.driverInstance = driverInstance;
        this.urlUserPassword = urlUserPassword;
        this.applicationName = applicationName;
        this.sqlPreprocessor = sqlPreprocessor;
        this.resultSetMetaDataType = resultSetMetaDataType;
        this.databaseTypeName = databaseTypeName;
        this.serverTime = serverTime;
        this.tableModificationTimes = tableModificationTimes;
        this.allowEventDispatchThreadConnection = allowEventDispatchThreadConnection;
        this.validateOnReturnToPool = validateOnReturnToPool;
        this.local = local;
        this.connections = new NativeConnection[connectionCount];
        for (int i = 0; i < connectionCount; i++)
            connections[i] = new NativeConnection(i);
        this.initialAutoCommit = new boolean[connectionCount];
    }

    // Hooks for subclasses

    /**
     * Opens one native connection, in auto-commit mode unless the subclass says otherwise.
     */
    protected abstract Connection createNativeConnection(Timeout timeout, UserPassword userPassword) throws SQLException;

    /**
     * Wraps a locked, living slot for one checkout.
     */
    protected abstract DefaultExtendedConnection createExtendedConnection(NativeConnection nativeConnection) throws SQLException;

    /**
     * Dialect translation of a statement, after the SQL preprocessor.
     */
    public String toNativeSql(String sql) throws Exception {
        return sql;
    }

    /**
     * Cheap round trip on a free connection; throws when the connection no longer works.
     */
    public void keepAlive(Connection nativeConnection) throws SQLException {
        if (!nativeConnection.isValid(KEEP_ALIVE_TIMEOUT_SECONDS))
            throw new SQLRecoverableException("Connection not valid " + getUrl());
    }

    protected void repairCompactAndDefragImp() throws Exception {
    }

    /**
     * A failure after which the work may be retried on another connection.
     */
    protected boolean isRecoverableThrowable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SQLRecoverableException) return true;
            if (t instanceof SQLTransientConnectionException) return true;
            if (t instanceof IORecoverableException) return true;
        }
        return false;
    }

    /**
     * A failure that stops retrying.
     */
    protected boolean isFatalException(Exception e) {
        return false;
    }

    /**
     * SQLState 23505, the SQL standard's unique violation.
     */
    protected boolean isUniqueConstraintViolation(SQLException e) {
        return "23505".equals(e.getSQLState());
    }

    /**
     * SQLState 23503, the SQL standard's foreign key violation.
     */
    protected boolean isForeignKeyConstraintViolation(SQLException e) {
        return "23503".equals(e.getSQLState());
    }

    /**
     * SQLState class 28, invalid authorization: wrong user or password.
     */
    protected boolean isUserPasswordException(SQLException e) {
        return e.getSQLState() != null && e.getSQLState().startsWith("28");
    }

    protected boolean isAutoGeneratedIndex(String indexName) {
        return false;
    }

    /**
     * Runs while the transaction is still open: the before-commit listeners, then the
     * modification times of the tables this transaction changed are touched.
     */
    protected void beforeCommit(DefaultExtendedConnection connection) throws SQLException {
        beforeCommitListeners.fire(Thread.currentThread());
        final String[] tables = connection.getModifiedTables();
        if (tableModificationTimes != null && tables != null)
            tableModificationTimes.touchTableModificationTimes(connection, tables);
    }

    /**
     * Runs after a native commit. The other slots learn that their snapshot may be stale.
     */
    void afterCommit(DefaultExtendedConnection connection, String[] tables, boolean committed) throws SQLException {
        if (tableModificationTimes != null && tables != null)
            tableModificationTimes.afterCommit(connection, tables);
        if (!committed) return;
        for (NativeConnection slot : connections)
            if (slot != connection.nativeConnection)
                slot.setCommitOccurredLocallyOnOtherConnection(true);
    }

    // Pool life cycle

    /**
     * Connects every slot and offers them as free slots. The first failure closes what was opened
     * and is thrown; the slots are offered all the same, and a dead one is reconnected when taken.
     */
    protected void initConnections() throws SQLException {
        try {
            for (NativeConnection slot : connections) {
                if (!slot.tryLock(new Timeout(CLOSE_TIMEOUT_MILLIS)))
                    throw new SQLTimeOutException("Connection " + slot.index + " still in use");
                try {
                    connect(slot);
                } finally {
                    slot.unlock();
                }
            }
        } catch (SQLException | RuntimeException e) {
            for (NativeConnection slot : connections)
                closeSlot(slot, new SQLException("Connect failed", e));
            throw e;
        } finally {
            freeConnections.clear();
            for (NativeConnection slot : connections) {
                slot.freeConnections = freeConnections;
                freeConnections.add(slot);
            }
        }
    }

    /**
     * Closes every slot's native connection and its pooled statements. A slot still in use is
     * waited for a while and then closed anyway; handing it back later no longer offers it.
     */
    protected void closeNativeConnections() throws SQLException {
        for (NativeConnection slot : connections)
            slot.freeConnections = null;
        freeConnections.clear();
        for (NativeConnection slot : connections)
            closeSlot(slot, new SQLException("Connection closed"));
    }

    private void closeSlot(NativeConnection slot, SQLException cause) {
        final boolean locked = slot.tryLock(new Timeout(CLOSE_TIMEOUT_MILLIS));
        try {
            if (locked) dropStatements(slot);
            closeNative(slot, cause);
        } finally {
            if (locked) slot.unlock();
        }
    }

    /**
     * Closes the slot's pending and pooled statements and empties both pools; statements not
     * closed in time go with the native connection. The caller holds the slot's lock.
     */
    private static void dropStatements(NativeConnection slot) {
        for (DefaultExtendedStatement.NativeStatement statement : slot.pendingToCloseStatements.build())
            statement.close();
        slot.pendingToCloseStatements.clear();
        slot.clearPreparedStatementPool(new Timeout(CLOSE_TIMEOUT_MILLIS));
        slot.freePreparedStatements.clear();
        slot.freePreparedStatementsDirty.set(false);
    }

    /**
     * Closes the slot's native connection; the slot is dead, with the cause, until it is
     * connected again.
     */
    private void closeNative(NativeConnection slot, SQLException cause) {
        if (slot.deadlyException == null) slot.deadlyException = cause;
        final Connection connection = slot.getConnection();
        slot.setConnection(ClosedConnection.INSTANCE);
        try {
            connection.close();
        } catch (SQLException | RuntimeException e) {
            log.debug("Failed to close connection %d of %s: %s", slot.index, getUrl(), e);
        }
    }

    /**
     * Replaces the slot's native connection by a new one. The caller holds the slot's lock.
     */
    private void connect(NativeConnection slot) throws SQLException {
        dropStatements(slot);
        closeNative(slot, new SQLException("Reconnecting"));

        final boolean reconnect = oneNativeConnectionSuccessfullyCreated;
        if (reconnect) reconnecting.incrementAndGet();
        final ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            final Connection connection = createNativeConnection(new Timeout(getConnectTimeoutMillis()), urlUserPassword.getUserPassword());
            try {
                initialAutoCommit[slot.index] = connection.getAutoCommit();
                if (databaseProductVersion == null) {
                    final DatabaseMetaData metaData = connection.getMetaData();
                    databaseMajorVersion = metaData.getDatabaseMajorVersion();
                    databaseMinorVersion = metaData.getDatabaseMinorVersion();
                    databaseProductVersion = metaData.getDatabaseProductVersion();
                }
            } catch (SQLException | RuntimeException e) {
                connection.close();
                throw e;
            }
            slot.setConnection(connection);
            slot.autoCommit = true;
            slot.commitOccurredLocallyOnOtherConnection = false;
            slot.lastHeartbeatElapsedTime = ElapsedTime.start();
            slot.retestRequested.set(false);
            slot.deadlyException = null;
            oneNativeConnectionSuccessfullyCreated = true;
            // Changes by others may have been missed while the connection was lost.
            if (reconnect && tableModificationTimes != null) tableModificationTimes.invalidate();
        } catch (SQLException e) {
            slot.deadlyException = e;
            if (!(e instanceof SQLRecoverableException) && !isUserPasswordException(e) && !isFatalException(e) && isRecoverableThrowable(e))
                throw new SQLRecoverableException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
            throw e;
        } finally {
            connectingToServerNanos.add(elapsedTime.toNanos());
            if (reconnect) reconnecting.decrementAndGet();
        }
    }

    private long getConnectTimeoutMillis() {
        final int seconds = loginTimeout;
        return seconds > 0 ? seconds * 1000L : DEFAULT_CONNECT_TIMEOUT_MILLIS;
    }

    /**
     * Records the first cause of death; the slot is reconnected before its next use.
     */
    void markDead(NativeConnection slot, Throwable cause) {
        if (slot.deadlyException == null) {
            slot.deadlyException = cause;
            log.debug("Connection %d of %s dead: %s", slot.index, getUrl(), cause);
        }
    }

    boolean isInitialAutoCommit(NativeConnection slot) {
        return initialAutoCommit[slot.index];
    }

    /**
     * Keeps free slots alive, reconnects dead ones and logs connections that are issued but idle.
     * Stopped by close().
     */
    protected void startMonitorThread() {
        synchronized (this) {
            if (monitorThread != null || closed) return;
            monitorThread = new Thread(this::monitor, "Connection monitor " + getUrl());
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }

    private void monitor() {
        while (!closed) {
            try {
                Thread.sleep(MONITOR_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            for (NativeConnection slot : connections) {
                if (closed) return;
                monitor(slot);
            }
        }
    }

    private void monitor(NativeConnection slot) {
        if (slot.isIdle() && !slot.errorIdleConnectionLogged) {
            slot.errorIdleConnectionLogged = true;
            log.warn("Connection %d of %s is issued but idle: %s", slot.index, getUrl(), slot);
            return;
        }
        if (slot.isLocked() || slot.freeConnections == null) return;
        if (!slot.isDead() && !slot.retestRequested.get() && slot.lastHeartbeatElapsedTime.toMillis() < MONITOR_KEEP_ALIVE_MILLIS) return;
        if (!slot.tryLock()) return;
        try {
            if (slot.freeConnections == null) return;
            if (slot.isDead()) {
                connect(slot);
            } else {
                slot.retestRequested.set(false);
                keepAlive(slot.getConnection());
                slot.lastHeartbeatElapsedTime = ElapsedTime.start();
            }
        } catch (SQLException | RuntimeException e) {
            markDead(slot, e);
            log.debug("Connection %d of %s not repaired: %s", slot.index, getUrl(), e);
        } finally {
            slot.unlock();
        }
    }

    // Checkout and checkin

    @Override
    public DefaultExtendedConnection getConnection() throws SQLException {
        return getConnection(Thread.currentThread(), getSqlTimeOut());
    }

    private Timeout getSqlTimeOut() {
        final Long millis = sqlTimeOutExceptionMillis.get();
        return millis == null ? Timeout.INFINITE : new Timeout(millis);
    }

    /**
     * Takes a slot pre-allocated to the thread or a free one, repairs it when needed, and wraps
     * it. SQLTimeOutException when no slot comes free in time.
     */
    @Override
    public DefaultExtendedConnection getConnection(Thread thread, Timeout timeout) throws SQLException {
        final ElapsedTime elapsedTime = ElapsedTime.start();
        try {
            if (closed) throw new SQLException("Data source closed " + getUrl());
            if (!allowEventDispatchThreadConnection && ThreadUtils.isEventDispatchThread())
                throw new SQLException("No database connection allowed on the event dispatch thread " + getUrl());
            beforeGetConnectionListeners.fire(thread);
            final NativeConnection slot = lockSlot(thread, timeout);
            try {
                if (slot.freePreparedStatementsDirty.getAndSet(false))
                    slot.clearPreparedStatementPool(timeout);
                if (!slot.isDead() && slot.retestRequested.compareAndSet(true, false)) {
                    try {
                        keepAlive(slot.getConnection());
                        slot.lastHeartbeatElapsedTime = ElapsedTime.start();
                    } catch (SQLException | RuntimeException e) {
                        markDead(slot, e);
                    }
                }
                if (slot.isDead()) connect(slot);
                slot.thread = thread;
                slot.activeThread = Thread.currentThread();
                final Long millis = sqlTimeOutExceptionMillis.get();
                slot.queryTimeoutMillis = millis == null ? 0 : millis;
                final DefaultExtendedConnection connection = createExtendedConnection(slot);
                issuedConnections.add(connection);
                return connection;
            } catch (Throwable t) {
                releaseSlot(slot);
                throw t;
            }
        } finally {
            connectionAcquireNanos.add(elapsedTime.toNanos());
        }
    }

    private NativeConnection lockSlot(Thread thread, Timeout timeout) throws SQLException {
        for (NativeConnection slot : connections) {
            if (slot.thread != thread || slot.allocatedToThreadForReason == null || slot.activeThread != null) continue;
            if (slot.tryLockLivingCleanConnection() || slot.tryLock(timeout)) return slot;
        }
        final NativeConnection slot;
        try {
            slot = freeConnections.poll(timeout.getTimeLeftMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new Interruption();
        }
        if (slot == null)
            throw new SQLTimeOutException(String.format("No free connection within %s for %s", timeout, getUrl()));
        if (slot.tryLockLivingCleanConnection() || slot.tryLock(timeout)) return slot;
        final BlockingQueue<NativeConnection> slotQueue = slot.freeConnections;
        if (slotQueue != null) slotQueue.offer(slot);
        throw new SQLTimeOutException(String.format("Connection %d not free within %s for %s", slot.index, timeout, getUrl()));
    }

    /**
     * Unlocks the slot and offers it again, unless it stays allocated to its thread.
     */
    private void releaseSlot(NativeConnection slot) {
        slot.runningStatement = null;
        slot.activeThread = null;
        final boolean allocated = slot.allocatedToThreadForReason != null;
        if (!allocated) slot.thread = null;
        final BlockingQueue<NativeConnection> queue = slot.freeConnections;
        slot.unlock();
        if (queue != null && !allocated) queue.offer(slot);
    }

    /**
     * Hands the connection's slot back to the pool, while the connection is still bound to it.
     * Native auto-commit is restored, pending statements are closed or pooled, and with
     * validation on the connection is checked first; a failure marks the slot dead.
     */
    protected void closeConnection(DefaultExtendedConnection connection) {
        final NativeConnection slot = connection.nativeConnection;
        issuedConnections.remove(connection);
        try {
            if (!slot.isDead()) {
                if (!slot.autoCommit) {
                    final Connection nativeConnection = slot.getConnection();
                    if (!nativeConnection.getAutoCommit()) nativeConnection.rollback();
                    nativeConnection.setAutoCommit(initialAutoCommit[slot.index]);
                    slot.autoCommit = true;
                }
                slot.closePendingToCloseStatements();
                if (validateOnReturnToPool) {
                    keepAlive(slot.getConnection());
                    slot.lastHeartbeatElapsedTime = ElapsedTime.start();
                }
            }
        } catch (SQLException | RuntimeException e) {
            markDead(slot, e);
        }
        releaseSlot(slot);
    }

    /**
     * The connection the current thread holds, if any, so a lookup made while preparing a
     * statement does not wait for a second slot.
     */
    private DefaultExtendedConnection getConnectionOfCurrentThread() {
        final Thread thread = Thread.currentThread();
        for (DefaultExtendedConnection connection : issuedConnections)
            if (connection.nativeConnection.activeThread == thread && !connection.isClosed()) return connection;
        return null;
    }

    @Override
    public void allocateConnectionsToCurrentThread(int count, boolean logAll, String hint) throws SQLException {
        final Thread thread = Thread.currentThread();
        int allocated = 0;
        for (NativeConnection slot : connections)
            if (slot.thread == thread && slot.allocatedToThreadForReason != null) allocated++;
        final Timeout timeout = getSqlTimeOut();
        for (int i = allocated; i < Math.min(count, connections.length); i++) {
            final NativeConnection slot;
            try {
                slot = freeConnections.poll(timeout.getTimeLeftMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                deallocateConnectionsFromCurrentThread();
                throw new Interruption();
            }
            if (slot == null) {
                deallocateConnectionsFromCurrentThread();
                throw new SQLTimeOutException(String.format("No %d free connections within %s for %s", count, timeout, hint));
            }
            slot.thread = thread;
            slot.allocatedToThreadForReason = hint;
        }
        if (logAll) log.info("%d connections of %s allocated to %s for %s", count, getUrl(), thread, hint);
    }

    @Override
    public void deallocateConnectionsFromCurrentThread() {
        final Thread thread = Thread.currentThread();
        for (NativeConnection slot : connections) {
            if (slot.thread != thread || slot.allocatedToThreadForReason == null) continue;
            slot.allocatedToThreadForReason = null;
            // A slot this thread still uses is offered when it is handed back.
            if (slot.activeThread != null) continue;
            if (!slot.tryLock(new Timeout(CLOSE_TIMEOUT_MILLIS))) continue;
            slot.thread = null;
            final BlockingQueue<NativeConnection> queue = slot.freeConnections;
            slot.unlock();
            if (queue != null) queue.offer(slot);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            if (monitorThread != null) monitorThread.interrupt();
        }
        laterExecutor.shutdown();
        DATA_SOURCES.remove(this);
        try {
            closeNativeConnections();
        } catch (SQLException | RuntimeException e) {
            log.warn("Failed to close %s: %s", getUrl(), e);
        }
    }

    // Running work with a connection

    /**
     * Work on a checked-out connection; it may throw SQLException besides its own E1 and E2.
     */
    @FunctionalInterface
    private interface Work<T, E1 extends Throwable, E2 extends Throwable> {
        T apply(DefaultExtendedConnection connection) throws SQLException, E1, E2;
    }

    /**
     * Runs the work on a checked-out connection and hands it back. A recoverable failure marks the
     * connection dead and the work is run again on another one, up to ATTEMPT_COUNT attempts; a
     * fatal one is passed on at once.
     */
    private <T, E1 extends Throwable, E2 extends Throwable> T run(Work<T, E1, E2> work) throws SQLException, E1, E2 {
        for (int attempt = 1; ; attempt++) {
            final DefaultExtendedConnection connection;
            try {
                connection = getConnection();
            } catch (SQLException e) {
                if (!isRetryable(e, attempt)) throw e;
                log.debug("Retry getting a connection of %s after %s", getUrl(), e);
                continue;
            }
            try {
                return work.apply(connection);
            } catch (Throwable t) {
                if (!isRetryable(t, attempt)) throw t;
                connection.markDead(t);
                log.debug("Retry on another connection of %s after %s", getUrl(), t);
            } finally {
                connection.close();
            }
        }
    }

    private boolean isRetryable(Throwable t, int attempt) {
        if (attempt >= ATTEMPT_COUNT) return false;
        if (t instanceof Exception && isFatalException((Exception) t)) return false;
        return isRecoverableThrowable(t);
    }

    @Override
    public <E extends Throwable> void execute(Consumer<ExtendedConnection, E> connectionConsumer) throws SQLException, E {
        this.<Object, E, E>run(connection -> {
            connectionConsumer.accept(connection);
            return null;
        });
    }

    @Override
    public <T, E extends Throwable> T tryExecute(Function<ExtendedConnection, T, E> connectionFunction) throws SQLException, E {
        return this.<T, E, E>run(connectionFunction::apply);
    }

    /**
     * Runs the consumer on a connection in a background thread; a failure is logged.
     */
    @Override
    public void executeLater(Consumer<ExtendedConnection, Exception> connectionConsumer) {
        laterExecutor.execute(() -> {
            try {
                execute(connectionConsumer);
            } catch (Throwable t) {
                log.error("Failed to execute later on %s: %s", getUrl(), t);
            }
        });
    }

    /**
     * Binds the parameters, executes the statement and commits.
     */
    @Override
    public <E extends Throwable> void execute(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E {
        this.<Object, E, E>run(connection -> {
            connection.execute(sql, statementConsumer);
            connection.commit();
            return null;
        });
    }

    /**
     * The consumer works with the prepared statement itself; the connection commits afterwards.
     */
    @Override
    public <E extends Throwable> void execute(String sql, BiConsumer<ExtendedConnection, ExtendedPreparedStatement, E> biConsumer) throws SQLException, E {
        tryExecute(sql, (connection, statement) -> {
            biConsumer.accept(connection, statement);
            return null;
        });
    }

    @Override
    public <T, E extends Throwable> T tryExecute(String sql, BiFunction<ExtendedConnection, ExtendedPreparedStatement, T, E> biFunction) throws SQLException, E {
        return this.<T, E, E>run(connection -> {
            final T result;
            try (ExtendedPreparedStatement statement = connection.prepareStatement(sql)) {
                result = biFunction.apply(connection, statement);
            }
            connection.commit();
            return result;
        });
    }

    @Override
    public <T, E extends Throwable> T tryExecute(String sql, Function<ExtendedPreparedStatement, T, E> function) throws SQLException, E {
        return this.<T, E, E>run(connection -> {
            final T result = connection.tryExecute(sql, function);
            connection.commit();
            return result;
        });
    }

    @Override
    public <T, E extends Throwable> T parse(String sql, Function<ExtendedResultSet, T, E> function) throws SQLException, E {
        return this.<T, E, E>run(connection -> connection.parse(sql, function));
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parse(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Function<ExtendedResultSet, T, E2> function) throws SQLException, E1, E2 {
        return this.<T, E1, E2>run(connection -> connection.parse(sql, statementConsumer, function));
    }

    @Override
    public <E1 extends Throwable, E2 extends Throwable> void executeQuery(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Consumer<ExtendedResultSet, E2> resultConsumer) throws SQLException, E1, E2 {
        this.<Object, E1, E2>run(connection -> connection.parse(sql, statementConsumer, resultSet -> {
            resultConsumer.accept(resultSet);
            return null;
        }));
    }

    @Override
    public <E extends Throwable> void executeQuery(String sql, Consumer<ExtendedResultSet, E> resultConsumer) throws SQLException, E {
        this.<Object, E, E>run(connection -> {
            connection.executeQuery(sql, resultConsumer);
            return null;
        });
    }

    /**
     * The predicate works with the first statement and tells whether it did the job; when it did
     * not, the second statement is bound by the consumer and executed. Then the connection
     * commits.
     */
    @Override
    public <E1 extends Throwable, E2 extends Throwable> void upsert(String updateSql, Predicate<ExtendedPreparedStatement, E1> statementPredicate, String insertSql, Consumer<ExtendedPreparedStatement, E2> statementConsumer) throws SQLException, E1, E2 {
        this.<Object, E1, E2>run(connection -> {
            connection.upsert(updateSql, statementPredicate, insertSql, statementConsumer);
            connection.commit();
            return null;
        });
    }

    /**
     * Runs the SQL (e.g. DDL) and commits. Pooled statements may no longer fit the changed tables,
     * so every slot's statement pool is cleared or marked dirty.
     */
    @Override
    public void commit(String sql) throws SQLException {
        this.<Object, SQLException, SQLException>run(connection -> {
            connection.commit(sql);
            return null;
        });
        for (NativeConnection slot : connections)
            slot.clearOrMarkDirtyPreparedStatementPool();
        final String createdTable = getCreatedTableName(sql);
        if (tableModificationTimes != null && createdTable != null)
            tableModificationTimes.afterTableCreated(createdTable);
    }

    /**
     * "CREATE TABLE name(...)" gives name; null for other SQL.
     */
    private static String getCreatedTableName(String sql) {
        final String trimmed = sql.trim();
        final String head = TextUtils.leftFrom(trimmed, '(');
        if (head == null || !TextUtils.startsWithIgnoreCase(trimmed, "CREATE TABLE ")) return null;
        return head.substring("CREATE TABLE ".length()).trim();
    }

    @Override
    public void testConnection() throws SQLException {
        execute(connection -> keepAlive(connection.getNativeConnection()));
    }

    /**
     * True when a connection can be made; a failure is handed to the consumer.
     */
    @Override
    public boolean isRestartPossible(Consumer<Throwable, RuntimeException> exceptionConsumer) {
        try {
            testConnection();
            return true;
        } catch (SQLException | RuntimeException e) {
            exceptionConsumer.accept(e);
            return false;
        }
    }

    // Blobs and clobs

    @Override
    public boolean isBlobSupported() {
        return true;
    }

    @Override
    public boolean isBlobHandleSupported() {
        return false;
    }

    @Override
    public boolean isBlobInline() {
        return false;
    }

    /**
     * The connection stays checked out until the stream is closed; when no stream is returned,
     * onClose has handed it back already.
     */
    @Override
    public BlobInputStream getBlobInputStream(long id) throws SQLException {
        final DefaultExtendedConnection connection = getConnection();
        return connection.getBlobInputStream(id, connection::close);
    }

    /**
     * The connection stays checked out until the stream is closed; null (and the connection
     * handed back) when there is no row.
     */
    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E {
        final DefaultExtendedConnection connection = getConnection();
        return connection.getBlobInputStream(sql, statementConsumer, connection::close);
    }

    @Override
    public <E extends Throwable> Reader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E {
        final DefaultExtendedConnection connection = getConnection();
        return connection.getClobReader(sql, statementConsumer, connection::close);
    }

    public SpeedMonitor getReadMonitor() {
        return readMonitor;
    }

    public void logReadFromBlobHandleNanos(ElapsedTime elapsedTime) {
        totalReadFromBlobHandleNanos.add(elapsedTime.toNanos());
    }

    // Statistics reported by statements and result sets

    /**
     * One finished query: counted, logged when it took at least the minimal execution time, and
     * reported to the query-finished listeners.
     */
    void logQuery(String sql, long nanos) {
        totalQueryCount.increment();
        totalQueryNanos.add(nanos);
        final long millis = nanos / 1000000L;
        if (millis >= logQueryMinimalExecutionMillis)
            log.info("Query took %d ms: %s", millis, sql);
        queryFinishedListeners.fire(Thread.currentThread());
    }

    void logQueryRows(long rowCount) {
        totalQueryRowCount.add(rowCount);
    }

    void logWrite(long count) {
        totalWriteCount.add(count);
    }

    @Override
    public double getAverageBytesPerSecond(long pastMillis) {
        return readMonitor.getAverageBytesPerSecond(pastMillis);
    }

    @Override
    public void resetAverageBytesPerSecond() {
        readMonitor.reset();
    }

    @Override
    public long getConnectionAcquireNanos() {
        return connectionAcquireNanos.sum();
    }

    @Override
    public long getConnectingToServerNanos() {
        return connectingToServerNanos.sum();
    }

    @Override
    public long getTotalByteReadCount() {
        return readMonitor.getTotalBytes();
    }

    @Override
    public long getTotalWriteCount() {
        return totalWriteCount.sum();
    }

    @Override
    public long getTotalQueryNanos() {
        return totalQueryNanos.sum();
    }

    @Override
    public long getTotalReadFromBlobHandleNanos() {
        return totalReadFromBlobHandleNanos.sum();
    }

    @Override
    public long getTotalQueryCount() {
        return totalQueryCount.sum();
    }

    @Override
    public long getTotalQueryRowCount() {
        return totalQueryRowCount.sum();
    }

    @Override
    public long getLogQueryMinimalExecutionMillis() {
        return logQueryMinimalExecutionMillis;
    }

    @Override
    public void setLogQueryMinimalExecutionMillis(long minMillis) {
        this.logQueryMinimalExecutionMillis = minMillis;
    }

    // Pool state

    /**
     * Slots with a living native connection.
     */
    @Override
    public int getOpenConnectionCount() {
        int count = 0;
        for (NativeConnection slot : connections)
            if (!slot.isDead()) count++;
        return count;
    }

    /**
     * The longest time a connection now issued has been checked out.
     */
    @Override
    public long getMaxOpenConnectionRunningMillis() {
        long max = 0;
        for (DefaultExtendedConnection connection : issuedConnections)
            max = Math.max(max, connection.getElapsedTime().toMillis());
        return max;
    }

    @Override
    public int getConnectionCount() {
        return connections.length;
    }

    @Override
    public int getIssuedConnectionCount() {
        return issuedConnections.size();
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting.get() > 0;
    }

    @Override
    public String getIssuedAndPreAllocatedConnectionsInfo() {
        final StringBuilder builder = new StringBuilder();
        for (NativeConnection slot : connections) {
            if (!slot.isLocked() && slot.allocatedToThreadForReason == null) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append("connection ").append(slot.index).append(": ").append(slot.toString(true));
        }
        return builder.toString();
    }

    @Override
    public void logInfo() {
        log.info("%s %s: %d connections, %d open, %d issued, %d queries in %d ms, %d rows, %d bytes read",
                getTypeName(), getUrl(), getConnectionCount(), getOpenConnectionCount(), getIssuedConnectionCount(),
                getTotalQueryCount(), getTotalQueryNanos() / 1000000L, getTotalQueryRowCount(), getTotalByteReadCount());
        for (NativeConnection slot : connections)
            log.info("connection %d: %s", slot.index, slot);
    }

    // Per-thread settings and listeners

    @Override
    public void setSqlTimeOutExceptionMillisForCurrentThread(long millis) {
        sqlTimeOutExceptionMillis.set(millis);
    }

    @Override
    public void removeTimeOutExceptionMillisForCurrentThread() {
        sqlTimeOutExceptionMillis.remove();
    }

    @Override
    public void addBeforeGetConnectionListener(Object key, Listener<Thread> listener) {
        beforeGetConnectionListeners.add(key, listener);
    }

    @Override
    public int removeBeforeGetConnectionListener(Object key) {
        return beforeGetConnectionListeners.remove(key);
    }

    @Override
    public void addBeforeCommitListener(Object key, Listener<Thread> listener) {
        beforeCommitListeners.add(key, listener);
    }

    @Override
    public int removeBeforeCommitListener(Object key) {
        return beforeCommitListeners.remove(key);
    }

    @Override
    public void addQueryFinishedListener(Object key, Listener<Thread> listener) {
        queryFinishedListeners.add(key, listener);
    }

    @Override
    public int removeQueryFinishedListener(Object key) {
        return queryFinishedListeners.remove(key);
    }

    /**
     * Listeners registered under a key; one key may hold several.
     */
    private static final class Listeners {
        private final List<Map.Entry<Object, Listener<Thread>>> entries = new CopyOnWriteArrayList<>();

        void add(Object key, Listener<Thread> listener) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, listener));
        }

        int remove(Object key) {
            int count = 0;
            for (Map.Entry<Object, Listener<Thread>> entry : entries)
                if (entry.getKey().equals(key) && entries.remove(entry)) count++;
            return count;
        }

        void fire(Thread thread) {
            for (Map.Entry<Object, Listener<Thread>> entry : entries)
                entry.getValue().onEvent(thread);
        }
    }

    // Server time and table modification times

    /**
     * The server time, refreshed from a connection at most once a minute.
     */
    @Override
    public long getCurrentServerTime() throws SQLException {
        final ElapsedTime updated = serverTimeUpdated;
        if (updated == null || updated.toMillis() >= SERVER_TIME_UPDATE_MILLIS) {
            execute(serverTime::update);
            serverTimeUpdated = ElapsedTime.start();
        }
        return serverTime.get();
    }

    @Override
    public void refreshTableModificationTimesNow() throws SQLException {
        if (tableModificationTimes == null) return;
        execute(tableModificationTimes::refresh);
    }

    @Override
    public long getTableModificationTime(String table) throws SQLException {
        final TableModificationTimes times = tableModificationTimes;
        if (times == null) throw new SQLFeatureNotSupportedException("No table modification times for " + getUrl());
        return tryExecute(connection -> {
            if (!times.isValid(connection)) times.refresh(connection);
            return times.getModificationTime(connection, table);
        });
    }

    @Override
    public long getToleranceMillis() {
        return 0;
    }

    // Tables, keys and indexes

    /**
     * Column metadata of the table, from a query that returns no rows. It uses the connection the
     * current thread holds, if any.
     */
    @Override
    public MemoryResultSetMetaData getTableMetaData(String table) throws SQLException {
        final DefaultExtendedConnection own = getConnectionOfCurrentThread();
        if (own != null) return getTableMetaData(own.getNativeConnection(), table);
        return this.<MemoryResultSetMetaData, SQLException, SQLException>run(connection -> getTableMetaData(connection.getNativeConnection(), table));
    }

    private MemoryResultSetMetaData getTableMetaData(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 2")) {
            return new MemoryResultSetMetaData(resultSet.getMetaData(), column -> true, table, resultSetMetaDataType);
        }
    }

    /**
     * The name as the database stores it, matched ignoring case among tables and views; null when
     * there is none.
     */
    @Override
    public String getCanonicalTableName(String name) throws SQLException {
        return this.<String, SQLException, SQLException>run(connection -> getCanonicalTableName(connection, name));
    }

    private static String getCanonicalTableName(Connection connection, String name) throws SQLException {
        try (ResultSet set = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), null, new String[]{"TABLE", "VIEW"})) {
            while (set.next()) {
                final String tableName = set.getString(3);
                if (name.equalsIgnoreCase(tableName)) return tableName;
            }
        }
        return null;
    }

    private static String getMetaDataTableName(Connection connection, String name) throws SQLException {
        final String canonical = getCanonicalTableName(connection, name);
        return canonical != null ? canonical : name;
    }

    @Override
    public boolean tableExists(String name) throws SQLException {
        return this.<Boolean, SQLException, SQLException>run(connection -> SqlUtils.getUpperCaseTableNames(connection).contains(name.toUpperCase()));
    }

    @Override
    public boolean tableOrViewExists(String name) throws SQLException {
        return SqlUtils.tableOrViewExists(this, name);
    }

    @Override
    public String[] getPrimaryKey(String name) throws SQLException {
        return this.<String[], SQLException, SQLException>run(connection -> SqlUtils.getPrimaryKeys(connection, getMetaDataTableName(connection, name)));
    }

    /**
     * The index names of the table with their columns in index order; generated names are left
     * out.
     */
    private Map<String, List<String>> getIndexes(Connection connection, String table) throws SQLException {
        final Map<String, TreeMap<Integer, String>> indexes = new LinkedHashMap<>();
        try (ResultSet set = connection.getMetaData().getIndexInfo(connection.getCatalog(), connection.getSchema(), getMetaDataTableName(connection, table), false, true)) {
            while (set.next()) {
                final String indexName = set.getString("INDEX_NAME");
                final String columnName = set.getString("COLUMN_NAME");
                if (indexName == null || columnName == null || isAutoGeneratedIndex(indexName)) continue;
                indexes.computeIfAbsent(indexName, key -> new TreeMap<>()).put((int) set.getShort("ORDINAL_POSITION"), columnName);
            }
        }
        final Map<String, List<String>> result = new LinkedHashMap<>();
        indexes.forEach((name, columns) -> result.put(name, new ArrayList<>(columns.values())));
        return result;
    }

    /**
     * The index on exactly these columns, in this order; with approximate any order will do.
     * Null when there is none.
     */
    @Override
    public String getIndexName(String table, boolean approximate, String... columnNames) throws SQLException {
        return this.<String, SQLException, SQLException>run(connection -> {
            for (Map.Entry<String, List<String>> index : getIndexes(connection, table).entrySet())
                if (sameColumns(index.getValue(), columnNames, approximate)) return index.getKey();
            return null;
        });
    }

    private static boolean sameColumns(List<String> columns, String[] names, boolean anyOrder) {
        if (columns.size() != names.length) return false;
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            if (anyOrder ? columns.stream().noneMatch(name::equalsIgnoreCase) : !columns.get(i).equalsIgnoreCase(name)) return false;
        }
        return true;
    }

    @Override
    public String[] getIndexNames(String table) throws SQLException {
        return this.<String[], SQLException, SQLException>run(connection -> getIndexes(connection, table).keySet().toArray(new String[0]));
    }

    /**
     * The table and columns referenced by the foreign key on these columns of the table; null
     * when there is none.
     */
    @Override
    public Box<String, String[]> getForeignKey(String table, String... columns) throws SQLException {
        return this.<Box<String, String[]>, SQLException, SQLException>run(connection -> {
            // Per foreign key, in key order: {referenced table, referenced column, column}.
            final Map<String, TreeMap<Short, String[]>> keys = new LinkedHashMap<>();
            try (ResultSet set = connection.getMetaData().getImportedKeys(connection.getCatalog(), connection.getSchema(), getMetaDataTableName(connection, table))) {
                while (set.next()) {
                    final String pkTable = set.getString("PKTABLE_NAME");
                    final String fkName = set.getString("FK_NAME");
                    keys.computeIfAbsent(fkName != null ? fkName : pkTable, key -> new TreeMap<>())
                            .put(set.getShort("KEY_SEQ"), new String[]{pkTable, set.getString("PKCOLUMN_NAME"), set.getString("FKCOLUMN_NAME")});
                }
            }
            for (TreeMap<Short, String[]> rows : keys.values()) {
                final List<String> fkColumns = new ArrayList<>();
                final List<String> pkColumns = new ArrayList<>();
                for (String[] row : rows.values()) {
                    pkColumns.add(row[1]);
                    fkColumns.add(row[2]);
                }
                if (sameColumns(fkColumns, columns, false)) return new Box<>(rows.firstEntry().getValue()[0], pkColumns.toArray(new String[0]));
            }
            return null;
        });
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        return null;
    }

    // Maintenance

    @Override
    public boolean isReusingDiskSpaceDeletedRows() {
        return false;
    }

    @Override
    public void repairCompactAndDefrag() throws SQLException {
        repairCompactAndDefragRunning = true;
        try {
            repairCompactAndDefragImp();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            repairCompactAndDefragRunning = false;
        }
    }

    @Override
    public double getRepairCompactAndDefragProgress() {
        return 1.0;
    }

    @Override
    public boolean isRepairCompactAndDefragRunning() {
        return repairCompactAndDefragRunning;
    }

    /**
     * Copies the database file or folder with the native connections closed.
     */
    @Override
    public void backup(File file) throws SQLException {
        final File databaseFile = getFile();
        if (databaseFile == null) throw new SQLFeatureNotSupportedException("Backup not supported for " + getUrl());
        copyClosed(databaseFile, file);
    }

    /**
     * Replaces the database file or folder by the copy, with the native connections closed.
     */
    @Override
    public void restore(File file) throws SQLException {
        final File databaseFile = getFile();
        if (databaseFile == null) throw new SQLFeatureNotSupportedException("Restore not supported for " + getUrl());
        copyClosed(file, databaseFile);
    }

    private synchronized void copyClosed(File from, File to) throws SQLException {
        if (!from.exists()) throw new SQLException(String.format("Failed to copy %s to %s: %s not found", from, to, from));
        closeNativeConnections();
        try {
            delete(to.toPath());
            copy(from.toPath(), to.toPath());
        } catch (IOException e) {
            throw new SQLException(String.format("Failed to copy %s to %s: %s", from, to, e.getMessage()), e);
        } finally {
            initConnections();
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * -1: the size is not known.
     */
    @Override
    public long getSize() throws SQLException {
        return -1;
    }

    @Override
    public long getUnusedDiskspace() {
        return unusedDiskspace;
    }

    @Override
    public void setUnusedDiskspace(long unusedDiskspace) {
        this.unusedDiskspace = unusedDiskspace;
    }

    // Descriptions

    @Override
    public ExtendedDataSource getLocal() {
        return local != null ? local : this;
    }

    @Override
    public String getDatabaseTypeName() {
        return databaseTypeName;
    }

    @Override
    public String getTypeName() {
        return databaseTypeName;
    }

    @Override
    public String getUrl() {
        return urlUserPassword.getUrl();
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Null until a connection was made.
     */
    @Override
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    @Override
    public boolean hasAtLeastVersion(int major, int minor) {
        if (databaseMajorVersion != major) return databaseMajorVersion > major;
        return databaseMinorVersion >= minor;
    }

    @Override
    public long getIdentityKey() {
        return identityKey;
    }

    @Override
    public String toString() {
        return getTypeName() + " " + getUrl();
    }

    // javax.sql.DataSource

    /**
     * The pool connects with its own user; other credentials are not supported.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new SQLFeatureNotSupportedException("getConnection(username, password) not supported, use getConnection()");
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    /**
     * Seconds a new native connection may take; 0 means the default of 30 s.
     */
    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging not used");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
