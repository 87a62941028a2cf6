/*
 * Presents one ExtendedDataSource through another object by forwarding each operation, with its
 * arguments unchanged, to the single data source given at construction, and returning that call's
 * result. The wrapper keeps no state of its own besides that reference. Settings, listeners,
 * counters, thread allocations and open resources all live in the wrapped source, so they are
 * shared with any other code holding the same source. Because it adds no try or catch, any
 * SQLException or callback exception passes straight through. No call order is imposed beyond
 * whatever the wrapped source itself requires.
 */
package nl.ixvodex.sql;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ConnectionBuilder;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.ShardingKeyBuilder;
import java.util.logging.Logger;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;

/**
 * Being public and non-final, a subclass can override selected methods and inherit plain
 * forwarding for all the others, so a change to one operation need not touch the rest.
 */
public class ExtendedDatasourceWrapper implements ExtendedDataSource {

    /**
     * Set once in the constructor and never reassigned; every method below reads only this
     * reference, so the wrapper's behaviour is entirely the wrapped source's behaviour.
     */
    private final ExtendedDataSource dataSource;

    /**
     * The reference is stored without a check, so passing null yields a wrapper whose every method
     * later throws NullPointerException on first use rather than at construction.
     */
    public ExtendedDatasourceWrapper(ExtendedDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void testConnection() throws SQLException {
        // Any SQLException from the wrapped source's check reaches the caller unchanged; nothing
        // here retries or logs.
        dataSource.testConnection();
    }

    @Override
    public ExtendedDataSource getLocal() {
        // Returns whatever the wrapped source reports, not this wrapper, so code that switches to
        // the local source also steps outside this wrapper.
        return dataSource.getLocal();
    }

    @Override
    public void setSqlTimeOutExceptionMillisForCurrentThread(long millis) {
        // The call runs synchronously on the caller's thread, so "current thread" in the wrapped
        // source is the same thread that called the wrapper, and the per-thread setting lands
        // where the caller expects.
        dataSource.setSqlTimeOutExceptionMillisForCurrentThread(millis);
    }

    @Override
    public void removeTimeOutExceptionMillisForCurrentThread() {
        // Also runs on the caller's thread, so it clears the value set by the method above only
        // when called from that same thread.
        dataSource.removeTimeOutExceptionMillisForCurrentThread();
    }

    @Override
    public void addBeforeGetConnectionListener(Object owner, Listener<Thread> listener) {
        // The listener is registered in the wrapped source's own registry under the given owner,
        // so it can later be removed either through this wrapper or directly on the wrapped
        // source.
        dataSource.addBeforeGetConnectionListener(owner, listener);
    }

    @Override
    public int removeBeforeGetConnectionListener(Object owner) {
        // The int from the wrapped source's removal is passed back as is; the wrapper does not
        // count or filter anything itself.
        return dataSource.removeBeforeGetConnectionListener(owner);
    }

    @Override
    public void addBeforeCommitListener(Object owner, Listener<Thread> listener) {
        dataSource.addBeforeCommitListener(owner, listener);
    }

    @Override
    public int removeBeforeCommitListener(Object owner) {
        return dataSource.removeBeforeCommitListener(owner);
    }

    @Override
    public void addQueryFinishedListener(Object owner, Listener<Thread> listener) {
        dataSource.addQueryFinishedListener(owner, listener);
    }

    @Override
    public int removeQueryFinishedListener(Object owner) {
        return dataSource.removeQueryFinishedListener(owner);
    }

    @Override
    public ExtendedConnection getConnection() throws SQLException {
        // The covariant ExtendedConnection return type comes straight from the wrapped source; the
        // connection is not wrapped again here.
        return dataSource.getConnection();
    }

    @Override
    public ExtendedConnection getConnection(Thread thread, Timeout timeout) throws SQLException {
        // The given thread and timeout are handed over untouched, so a connection can be requested
        // on behalf of a thread other than the caller.
        return dataSource.getConnection(thread, timeout);
    }

    @Override
    public void allocateConnectionsToCurrentThread(int count, boolean logAll, String hint) throws SQLException {
        // Allocation is tied to the calling thread inside the wrapped source, so releasing it with
        // the method below must happen on the same thread.
        dataSource.allocateConnectionsToCurrentThread(count, logAll, hint);
    }

    @Override
    public void deallocateConnectionsFromCurrentThread() {
        // Forwarded on the caller's thread, so it acts on the allocations the wrapped source holds
        // for that thread.
        dataSource.deallocateConnectionsFromCurrentThread();
    }

    @Override
    public void close() {
        // Closes the wrapped source itself, which also affects every other holder of that source,
        // because the wrapper has nothing of its own to release.
        dataSource.close();
    }

    @Override
    public boolean isReusingDiskSpaceDeletedRows() {
        return dataSource.isReusingDiskSpaceDeletedRows();
    }

    @Override
    public void repairCompactAndDefrag() throws SQLException {
        // Both progress and running state below are read from the wrapped source, so they reflect
        // a run whether it was started through this wrapper or elsewhere.
        dataSource.repairCompactAndDefrag();
    }

    @Override
    public double getRepairCompactAndDefragProgress() {
        return dataSource.getRepairCompactAndDefragProgress();
    }

    @Override
    public boolean isRepairCompactAndDefragRunning() {
        return dataSource.isRepairCompactAndDefragRunning();
    }

    @Override
    public void backup(File file) throws SQLException {
        // The File is passed by reference, so the wrapped source decides how to interpret the
        // path.
        dataSource.backup(file);
    }

    @Override
    public void restore(File file) throws SQLException {
        // As with backup, the wrapper leaves path handling entirely to the wrapped source.
        dataSource.restore(file);
    }

    @Override
    public long getSize() throws SQLException {
        return dataSource.getSize();
    }

    @Override
    public long getUnusedDiskspace() {
        return dataSource.getUnusedDiskspace();
    }

    @Override
    public void setUnusedDiskspace(long unusedDiskspace) {
        // The value is stored by the wrapped source, so a later getter call through any holder of
        // that source sees it.
        dataSource.setUnusedDiskspace(unusedDiskspace);
    }

    @Override
    public String getDatabaseTypeName() {
        return dataSource.getDatabaseTypeName();
    }

    @Override
    public boolean isBlobSupported() {
        return dataSource.isBlobSupported();
    }

    @Override
    public boolean isBlobHandleSupported() {
        return dataSource.isBlobHandleSupported();
    }

    @Override
    public BlobInputStream getBlobInputStream(long blobHandle) throws SQLException {
        // The returned stream belongs to the wrapped source's implementation; the wrapper does not
        // track it for closing.
        return dataSource.getBlobInputStream(blobHandle);
    }

    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        // The setter callback is handed over untouched, so an exception of type E thrown inside it
        // propagates through this method exactly as declared.
        return dataSource.getBlobInputStream(sql, parametersSetter);
    }

    @Override
    public <E extends Throwable> Reader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        return dataSource.getClobReader(sql, parametersSetter);
    }

    @Override
    public <E extends Throwable> void execute(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        // The parameter setter runs inside the wrapped source; this method only relays its checked
        // exception type E.
        dataSource.execute(sql, parametersSetter);
    }

    @Override
    public <E extends Throwable> void execute(String sql, BiConsumer<ExtendedConnection, ExtendedPreparedStatement, E> biConsumer)
            throws SQLException, E {
        // Passing a BiConsumer lets the callback see both the connection and the prepared
        // statement, exactly as the wrapped source supplies them.
        dataSource.execute(sql, biConsumer);
    }

    @Override
    public <T, E extends Throwable> T tryExecute(String sql, BiFunction<ExtendedConnection, ExtendedPreparedStatement, T, E> biFunction)
            throws SQLException, E {
        // The callback's result T is returned unchanged, including null if the callback returns
        // null.
        return dataSource.tryExecute(sql, biFunction);
    }

    @Override
    public <T, E extends Throwable> T tryExecute(String sql, Function<ExtendedPreparedStatement, T, E> function) throws SQLException, E {
        return dataSource.tryExecute(sql, function);
    }

    @Override
    public <T, E extends Throwable> T parse(String sql, Function<ExtendedResultSet, T, E> reader) throws SQLException, E {
        return dataSource.parse(sql, reader);
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parse(String sql,
                                                                   Consumer<ExtendedPreparedStatement, E1> parametersSetter,
                                                                   Function<ExtendedResultSet, T, E2> reader) throws SQLException, E1, E2 {
        return dataSource.parse(sql, parametersSetter, reader);
    }

    @Override
    public <E1 extends Throwable, E2 extends Throwable> void executeQuery(String sql,
                                                                          Consumer<ExtendedPreparedStatement, E1> parametersSetter,
                                                                          Consumer<ExtendedResultSet, E2> reader) throws SQLException, E1, E2 {
        dataSource.executeQuery(sql, parametersSetter, reader);
    }

    @Override
    public <E extends Throwable> void executeQuery(String sql, Consumer<ExtendedResultSet, E> reader) throws SQLException, E {
        dataSource.executeQuery(sql, reader);
    }

    @Override
    public <E extends Throwable> void execute(Consumer<ExtendedConnection, E> consumer) throws SQLException, E {
        dataSource.execute(consumer);
    }

    @Override
    public void executeLater(Consumer<ExtendedConnection, Exception> consumer) {
        // The consumer is forwarded at once and not retained, so when and on which thread it later
        // runs depends only on the wrapped source.
        dataSource.executeLater(consumer);
    }

    @Override
    public <T, E extends Throwable> T tryExecute(Function<ExtendedConnection, T, E> connectionFunction) throws SQLException, E {
        return dataSource.tryExecute(connectionFunction);
    }

    @Override
    public <E1 extends Throwable, E2 extends Throwable> void upsert(String sqlUpdate,
                                                                    Predicate<ExtendedPreparedStatement, E1> parametersSetterUpdate,
                                                                    String sqlInsert,
                                                                    Consumer<ExtendedPreparedStatement, E2> parametersSetterInsert)
            throws SQLException, E1, E2 {
        // Both statements and both callbacks go over together, so the choice between update and
        // insert is made entirely by the wrapped source, not here.
        dataSource.upsert(sqlUpdate, parametersSetterUpdate, sqlInsert, parametersSetterInsert);
    }

    @Override
    public void commit(String sql) throws SQLException {
        // The SQL string is passed as given; the wrapper adds no transaction handling of its own.
        dataSource.commit(sql);
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return dataSource.getSupportedTimeStampPeriod();
    }

    @Override
    public String getUrl() {
        return dataSource.getUrl();
    }

    @Override
    public int getOpenConnectionCount() {
        return dataSource.getOpenConnectionCount();
    }

    @Override
    public long getMaxOpenConnectionRunningMillis() {
        return dataSource.getMaxOpenConnectionRunningMillis();
    }

    @Override
    public int getConnectionCount() {
        return dataSource.getConnectionCount();
    }

    @Override
    public boolean isEmbedded() {
        return dataSource.isEmbedded();
    }

    @Override
    public boolean isBlobInline() {
        return dataSource.isBlobInline();
    }

    @Override
    public boolean isReadOnly() {
        return dataSource.isReadOnly();
    }

    @Override
    public String getTypeName() {
        return dataSource.getTypeName();
    }

    @Override
    public String getDatabaseProductVersion() {
        return dataSource.getDatabaseProductVersion();
    }

    @Override
    public boolean hasAtLeastVersion(int majorVersion, int minorVersion) {
        // Both version numbers go over unchanged, so comparison rules are those of the wrapped
        // source.
        return dataSource.hasAtLeastVersion(majorVersion, minorVersion);
    }

    @Override
    public int getIssuedConnectionCount() {
        return dataSource.getIssuedConnectionCount();
    }

    @Override
    public String getIndexName(String tableName, boolean approximate, String... columnNames) throws SQLException {
        // Varargs are passed on as the same array reference, so the wrapped source sees the
        // caller's array itself, including an empty one when no column names are given.
        return dataSource.getIndexName(tableName, approximate, columnNames);
    }

    @Override
    public String[] getIndexNames(String tableName) throws SQLException {
        return dataSource.getIndexNames(tableName);
    }

    @Override
    public String[] getPrimaryKey(String tableName) throws SQLException {
        return dataSource.getPrimaryKey(tableName);
    }

    @Override
    public Box<String, String[]> getForeignKey(String referencingTable, String... referencingColumnNames) throws SQLException {
        // As above, the column-name array reaches the wrapped source as the same reference the
        // caller built.
        return dataSource.getForeignKey(referencingTable, referencingColumnNames);
    }

    @Override
    public String getCanonicalTableName(String name) throws SQLException {
        return dataSource.getCanonicalTableName(name);
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        return dataSource.tableExists(tableName);
    }

    @Override
    public boolean tableOrViewExists(String tableName) throws SQLException {
        return dataSource.tableOrViewExists(tableName);
    }

    @Override
    public long getPasswordExpiryTime() throws SQLException {
        return dataSource.getPasswordExpiryTime();
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        return dataSource.getServerConnectionsInfos();
    }

    @Override
    public boolean isReconnecting() {
        return dataSource.isReconnecting();
    }

    @Override
    public boolean isRestartPossible(Consumer<Throwable, RuntimeException> logException) {
        // The logging callback is handed over untouched, so any exceptions it reports come from
        // the wrapped source's checks.
        return dataSource.isRestartPossible(logException);
    }

    @Override
    public double getAverageBytesPerSecond(long milliSeconds) {
        // The time window in milliseconds is forwarded unchanged; the average is computed only by
        // the wrapped source.
        return dataSource.getAverageBytesPerSecond(milliSeconds);
    }

    @Override
    public void resetAverageBytesPerSecond() {
        dataSource.resetAverageBytesPerSecond();
    }

    @Override
    public long getConnectionAcquireNanos() {
        return dataSource.getConnectionAcquireNanos();
    }

    @Override
    public long getConnectingToServerNanos() {
        return dataSource.getConnectingToServerNanos();
    }

    @Override
    public long getTotalByteReadCount() {
        return dataSource.getTotalByteReadCount();
    }

    @Override
    public long getTotalWriteCount() {
        return dataSource.getTotalWriteCount();
    }

    @Override
    public long getTotalQueryNanos() {
        return dataSource.getTotalQueryNanos();
    }

    @Override
    public long getTotalReadFromBlobHandleNanos() {
        return dataSource.getTotalReadFromBlobHandleNanos();
    }

    @Override
    public long getTotalQueryCount() {
        return dataSource.getTotalQueryCount();
    }

    @Override
    public long getTotalQueryRowCount() {
        return dataSource.getTotalQueryRowCount();
    }

    @Override
    public long getLogQueryMinimalExecutionMillis() {
        return dataSource.getLogQueryMinimalExecutionMillis();
    }

    @Override
    public void setLogQueryMinimalExecutionMillis(long millis) {
        // The threshold is stored in the wrapped source, so the getter above returns it for every
        // holder of that source.
        dataSource.setLogQueryMinimalExecutionMillis(millis);
    }

    @Override
    public void logInfo() {
        dataSource.logInfo();
    }

    @Override
    public String getIssuedAndPreAllocatedConnectionsInfo() {
        return dataSource.getIssuedAndPreAllocatedConnectionsInfo();
    }

    @Override
    public long getCurrentServerTime() throws SQLException {
        return dataSource.getCurrentServerTime();
    }

    @Override
    public void refreshTableModificationTimesNow() throws SQLException {
        dataSource.refreshTableModificationTimesNow();
    }

    @Override
    public long getTableModificationTime(String tableName) throws SQLException {
        return dataSource.getTableModificationTime(tableName);
    }

    @Override
    public long getToleranceMillis() {
        return dataSource.getToleranceMillis();
    }

    @Override
    public File getFile() {
        return dataSource.getFile();
    }

    @Override
    public <T, E extends Throwable> T parseSingleRow(String sql, Function<ExtendedResultSet, T, E> reader, T def) throws SQLException, E {
        // The default def is forwarded untouched, so the wrapped source decides when it is
        // returned instead of the reader's result.
        return dataSource.parseSingleRow(sql, reader, def);
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parseSingleRow(String sql,
                                                                            Consumer<ExtendedPreparedStatement, E1> parametersSetter,
                                                                            Function<ExtendedResultSet, T, E2> reader,
                                                                            T def) throws SQLException, E1, E2 {
        return dataSource.parseSingleRow(sql, parametersSetter, reader, def);
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parseBlob(String sql,
                                                                       Consumer<ExtendedPreparedStatement, E1> parametersSetter,
                                                                       Function<BlobInputStream, T, E2> reader) throws SQLException, E1, E2 {
        return dataSource.parseBlob(sql, parametersSetter, reader);
    }

    @Override
    public <E1 extends Throwable, E2 extends Throwable> void consumeBlob(String sql,
                                                                         Consumer<ExtendedPreparedStatement, E1> parametersSetter,
                                                                         Consumer<BlobInputStream, E2> reader) throws SQLException, E1, E2 {
        dataSource.consumeBlob(sql, parametersSetter, reader);
    }

    @Override
    public int getInt(String sql) throws SQLException {
        // Each of these scalar helpers relays the SQL and returns the wrapped source's value, with
        // its primitive type fixed by the signature.
        return dataSource.getInt(sql);
    }

    @Override
    public <E extends Throwable> int getInt(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        return dataSource.getInt(sql, parametersSetter);
    }

    @Override
    public long getLong(String sql) throws SQLException {
        return dataSource.getLong(sql);
    }

    @Override
    public <E extends Throwable> long getLong(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        return dataSource.getLong(sql, parametersSetter);
    }

    @Override
    public String getString(String sql) throws SQLException {
        return dataSource.getString(sql);
    }

    @Override
    public <E extends Throwable> String getString(String sql, Consumer<ExtendedPreparedStatement, E> parametersSetter) throws SQLException, E {
        return dataSource.getString(sql, parametersSetter);
    }

    @Override
    public MemoryResultSetMetaData getTableMetaData(String tableName) throws SQLException {
        return dataSource.getTableMetaData(tableName);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Unlike the no-argument overload, this JDBC form returns a plain Connection, as declared
        // by the standard DataSource interface.
        return dataSource.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        // The writer is handed to the wrapped source, which then holds it; the wrapper keeps no
        // copy.
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        // The timeout is stored by the wrapped source, so the getter below reports it for every
        // holder of that source.
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public ConnectionBuilder createConnectionBuilder() throws SQLException {
        return dataSource.createConnectionBuilder();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Only SQLFeatureNotSupportedException can be thrown here, as declared by the standard
        // CommonDataSource interface.
        return dataSource.getParentLogger();
    }

    @Override
    public ShardingKeyBuilder createShardingKeyBuilder() throws SQLException {
        return dataSource.createShardingKeyBuilder();
    }

    @Override
    public <T> T unwrap(Class<T> tClass) throws SQLException {
        // Unwrapping is answered by the wrapped source, so this wrapper never appears as a layer
        // in the standard JDBC unwrap chain.
        return dataSource.unwrap(tClass);
    }

    @Override
    public boolean isWrapperFor(Class<?> aClass) throws SQLException {
        // Also answered by the wrapped source, so asking whether this object wraps a given class
        // gives the wrapped source's answer.
        return dataSource.isWrapperFor(aClass);
    }

    @Override
    public long getIdentityKey() {
        // Forwarded, so the wrapper and the wrapped source report the same identity key.
        return dataSource.getIdentityKey();
    }
}
