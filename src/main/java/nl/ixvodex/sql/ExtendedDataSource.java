/*
 * Declares a pooled SQL data source that lends out extended connections and reports on its
 * database: per-thread timeouts, keyed listeners, blob access, maintenance, metadata and usage
 * counters. Callers usually don't handle connections directly; they pass SQL plus callbacks to
 * execute, tryExecute, parse or executeQuery, which borrow a connection for the duration of the
 * call. The default helpers at the end all follow one pattern: they hand a lambda to tryExecute or
 * execute that forwards to the matching method on the borrowed connection, then sort the caught
 * exception back into the generic types they declare.
 */
package nl.ixvodex.sql;

import java.io.File;
import java.io.Reader;
import java.sql.SQLException;

import javax.sql.DataSource;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IdentityKeyProvider;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;

@SuppressWarnings("ConstantConditions")
public interface ExtendedDataSource extends DataSource, AutoCloseable, IdentityKeyProvider {
    /**
     * Shared constant, built once when the interface is initialised and visible through every
     * implementation.
     */
    Clasz<ExtendedDataSource> clasz = Clasz.get(ExtendedDataSource.class);

    void testConnection() throws SQLException;

    ExtendedDataSource getLocal();

    /**
     * Applies only to the calling thread; pair it with the remove method below so the setting does
     * not stay on a pooled or reused thread.
     */
    void setSqlTimeOutExceptionMillisForCurrentThread(long millis);

    void removeTimeOutExceptionMillisForCurrentThread();

    /**
     * Listeners are stored under a caller-chosen key, and the matching remove method takes that
     * same key to drop them again.
     */
    void addBeforeGetConnectionListener(Object key, Listener<Thread> listener);

    int removeBeforeGetConnectionListener(Object key);

    void addBeforeCommitListener(Object key, Listener<Thread> listener);

    int removeBeforeCommitListener(Object key);

    void addQueryFinishedListener(Object key, Listener<Thread> listener);

    int removeQueryFinishedListener(Object key);

    @Override
    ExtendedConnection getConnection() throws SQLException;

    ExtendedConnection getConnection(Thread thread, Timeout timeout) throws SQLException;

    /**
     * Reserves connections for the current thread ahead of use;
     * deallocateConnectionsFromCurrentThread is the counterpart that releases them.
     */
    void allocateConnectionsToCurrentThread(int count, boolean logAll, String hint) throws SQLException;

    void deallocateConnectionsFromCurrentThread();

    @Override
    void close();

    boolean isReusingDiskSpaceDeletedRows();

    /**
     * getRepairCompactAndDefragProgress and isRepairCompactAndDefragRunning let other threads
     * monitor this call while it runs.
     */
    void repairCompactAndDefrag() throws SQLException;

    double getRepairCompactAndDefragProgress();

    boolean isRepairCompactAndDefragRunning();

    void backup(File file) throws SQLException;

    void restore(File file) throws SQLException;

    long getSize() throws SQLException;

    long getUnusedDiskspace();

    void setUnusedDiskspace(long unusedDiskspace);

    String getDatabaseTypeName();

    boolean isBlobSupported();

    boolean isBlobHandleSupported();

    BlobInputStream getBlobInputStream(long id) throws SQLException;

    <E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E;

    <E extends Throwable> Reader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E;

    <E extends Throwable> void execute(String sql, Consumer<ExtendedPreparedStatement, E> statementConsumer) throws SQLException, E;

    <E extends Throwable> void execute(String sql, BiConsumer<ExtendedConnection, ExtendedPreparedStatement, E> biConsumer) throws SQLException, E;

    <T, E extends Throwable> T tryExecute(String sql, BiFunction<ExtendedConnection, ExtendedPreparedStatement, T, E> biFunction) throws SQLException, E;

    <T, E extends Throwable> T tryExecute(String sql, Function<ExtendedPreparedStatement, T, E> function) throws SQLException, E;

    <T, E extends Throwable> T parse(String sql, Function<ExtendedResultSet, T, E> function) throws SQLException, E;

    <T, E1 extends Throwable, E2 extends Throwable> T parse(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Function<ExtendedResultSet, T, E2> function) throws SQLException, E1, E2;

    <E1 extends Throwable, E2 extends Throwable> void executeQuery(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Consumer<ExtendedResultSet, E2> resultConsumer) throws SQLException, E1, E2;

    <E extends Throwable> void executeQuery(String sql, Consumer<ExtendedResultSet, E> resultConsumer) throws SQLException, E;

    <E extends Throwable> void execute(Consumer<ExtendedConnection, E> connectionConsumer) throws SQLException, E;

    /**
     * Unlike execute, the callback's exception type is fixed to Exception, and this method itself
     * declares no checked exception.
     */
    void executeLater(Consumer<ExtendedConnection, Exception> connectionConsumer);

    <T, E extends Throwable> T tryExecute(Function<ExtendedConnection, T, E> connectionFunction) throws SQLException, E;

    <E1 extends Throwable, E2 extends Throwable> void upsert(String updateSql, Predicate<ExtendedPreparedStatement, E1> statementPredicate, String insertSql, Consumer<ExtendedPreparedStatement, E2> statementConsumer) throws SQLException, E1, E2;

    /**
     * Takes the SQL to run as a parameter and declares SQLException.
     */
    void commit(String sql) throws SQLException;

    Period getSupportedTimeStampPeriod();

    String getUrl();

    int getOpenConnectionCount();

    long getMaxOpenConnectionRunningMillis();

    int getConnectionCount();

    boolean isEmbedded();

    boolean isBlobInline();

    boolean isReadOnly();

    String getTypeName();

    String getDatabaseProductVersion();

    /**
     * Compares the database version against the given major and minor numbers; for example, a
     * check for 10.2 is a lower bound.
     */
    boolean hasAtLeastVersion(int major, int minor);

    int getIssuedConnectionCount();

    String getIndexName(String table, boolean approximate, String... columnNames) throws SQLException;

    String[] getIndexNames(String table) throws SQLException;

    String[] getPrimaryKey(String name) throws SQLException;

    Box<String, String[]> getForeignKey(String table, String... columns) throws SQLException;

    String getCanonicalTableName(String name) throws SQLException;

    boolean tableExists(String name) throws SQLException;

    /**
     * By default only the table check runs, so a name that exists only as a view counts as present
     * only in implementations that override this.
     */
    default boolean tableOrViewExists(String name) throws SQLException {
        return tableExists(name);
    }

    ServerConnectionInfos getServerConnectionsInfos() throws SQLException;

    boolean isReconnecting();

    boolean isRestartPossible(Consumer<Throwable, RuntimeException> exceptionConsumer);

    double getAverageBytesPerSecond(long pastMillis);

    void resetAverageBytesPerSecond();

    long getConnectionAcquireNanos();

    long getConnectingToServerNanos();

    long getTotalByteReadCount();

    long getTotalWriteCount();

    long getTotalQueryNanos();

    long getTotalReadFromBlobHandleNanos();

    long getTotalQueryCount();

    long getTotalQueryRowCount();

    long getLogQueryMinimalExecutionMillis();

    void setLogQueryMinimalExecutionMillis(long minMillis);

    void logInfo();

    String getIssuedAndPreAllocatedConnectionsInfo();

    long getCurrentServerTime() throws SQLException;

    void refreshTableModificationTimesNow() throws SQLException;

    long getTableModificationTime(String table) throws SQLException;

    long getToleranceMillis();

    /**
     * Implementations without a backing file inherit null, so callers must check for it before
     * use.
     */
    default File getFile() {
        return null;
    }

    /**
     * Reads one row through a borrowed connection; defaultValue is passed on to the connection's
     * parseSingleRow unchanged.
     */
    @SuppressWarnings("unchecked")
    default <T, E extends Throwable>
    T parseSingleRow(String sql, Function<ExtendedResultSet, T, E> function, T defaultValue) throws SQLException, E {
        try {
            // The lambda's result becomes the return value; tryExecute does the borrowing, so this
            // method never holds a connection itself.
            return tryExecute(connection -> connection.parseSingleRow(sql, function, defaultValue));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Any other checked exception can only have come from the callback, so it is rethrown
            // as the declared E; casts to type parameters are unchecked, so the object itself is
            // unchanged.
            throw (E) e;
        } catch (Throwable e) {
            // What is left is a Throwable that is not an Exception, and it is rethrown as an
            // Error.
            throw (Error) e;
        }
    }

    /**
     * Same as the single-callback version, except that the checked exception may come from either
     * the statement setup or the row function.
     */
    @SuppressWarnings("unchecked")
    default <T, E1 extends Throwable, E2 extends Throwable>
    T parseSingleRow(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Function<ExtendedResultSet, T, E2> function, T defaultValue) throws SQLException, E1, E2 {
        try {
            return tryExecute(connection -> connection.parseSingleRow(sql, statementConsumer, function, defaultValue));
        } catch (SQLException | RuntimeException e) {
            // SQLException and runtime exceptions are rethrown unchanged.
            throw e;
        } catch (Exception e) {
            // The caught exception is rethrown under E1 or E2, so callers see it as one of the two
            // declared callback exception types.
            try {
                throw (E1) e;
            } catch (ClassCastException e2) {
                throw (E2) e;
            }
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * Hands the blob stream of the query result to function and returns its result, using a
     * connection borrowed for this call.
     */
    @SuppressWarnings("unchecked")
    default <T, E1 extends Throwable, E2 extends Throwable>
    T parseBlob(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Function<BlobInputStream, T, E2> function) throws SQLException, E1, E2 {
        try {
            return tryExecute(connection -> {
                try {
                    return connection.parseBlob(sql, statementConsumer, function);
                } catch (SQLException e) {
                    // The connection's parseBlob also throws SQLException, but the lambda has only
                    // one exception parameter; ExceptionUtils.sneakyThrow lets it leave the lambda
                    // undeclared, and the outer catch rethrows it unchanged.
                    throw ExceptionUtils.sneakyThrow(e);
                }
            });
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            try {
                throw (E1) e;
            } catch (ClassCastException e2) {
                throw (E2) e;
            }
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * Like parseBlob, but the blob stream goes to a consumer with no return value, so execute is
     * used instead of tryExecute.
     */
    @SuppressWarnings("unchecked")
    default <E1 extends Throwable, E2 extends Throwable>
    void consumeBlob(String sql, Consumer<ExtendedPreparedStatement, E1> statementConsumer, Consumer<BlobInputStream, E2> blobConsumer) throws SQLException, E1, E2 {
        try {
            execute(connection -> connection.consumeBlob(sql, statementConsumer, blobConsumer));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            try {
                throw (E1) e;
            } catch (ClassCastException e2) {
                throw (E2) e;
            }
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * The connection-level getInt throws only SQLException, so this overload needs no exception
     * sorting.
     */
    default int getInt(String sql) throws SQLException {
        return tryExecute(connection -> connection.getInt(sql));
    }

    /**
     * The statement callback binds parameters on the prepared statement; its checked exception
     * reaches the caller as E.
     */
    @SuppressWarnings("unchecked")
    default <E extends Throwable> int getInt(
            String sql, Consumer<ExtendedPreparedStatement, E> statement) throws SQLException, E {
        try {
            return tryExecute(connection -> connection.getInt(sql, statement));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw (E) e;
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * Same shape as getInt(String) but returns a long from the connection's getLong.
     */
    default long getLong(String sql) throws SQLException {
        return tryExecute(connection -> connection.getLong(sql));
    }

    @SuppressWarnings("unchecked")
    default <E extends Throwable> long getLong(
            String sql, Consumer<ExtendedPreparedStatement, E> statement) throws SQLException, E {
        try {
            return tryExecute(connection -> connection.getLong(sql, statement));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw (E) e;
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * Delegates to the connection's getString inside tryExecute; whatever that returns is passed
     * back as is.
     */
    default String getString(String sql) throws SQLException {
        return tryExecute(connection -> connection.getString(sql));
    }

    @SuppressWarnings("unchecked")
    default <E extends Throwable> String getString(
            String sql, Consumer<ExtendedPreparedStatement, E> statement) throws SQLException, E {
        try {
            return tryExecute(connection -> connection.getString(sql, statement));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw (E) e;
        } catch (Throwable e) {
            throw (Error) e;
        }
    }

    /**
     * Returns column metadata for the named table as a MemoryResultSetMetaData.
     */
    MemoryResultSetMetaData getTableMetaData(String table) throws SQLException;

    /**
     * Defaults to the largest long, so any comparison against the current time places expiry in
     * the far future unless an implementation overrides it.
     */
    default long getPasswordExpiryTime() throws SQLException {
        return Long.MAX_VALUE;
    }
}
