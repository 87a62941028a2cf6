package nl.ixvodex.sql;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import nl.ixvodex.sql.DefaultExtendedStatement.NativeStatement;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.io.IORecoverableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One checkout of a pooled slot. It hands out statements that are pooled per slot, keeps track of
 * the tables its transaction changed, and gives the slot back on close. The JDBC calls go to the
 * slot's native connection.
 */
public class DefaultExtendedConnection implements ExtendedConnection {
    private static final Logger log = LogManager.getFormatterLogger();

    private final DefaultExtendedDataSource dataSource;
    /**
     * The slot this connection holds, NativeConnection.CLOSED once the connection is closed.
     */
    protected volatile NativeConnection nativeConnection;
    /**
     * Tables changed by the current transaction; null when it changed none.
     */
    protected Set<String> modifiedTables = null;
    /**
     * Statements handed out and not yet closed, guarded by their own monitor.
     */
    protected final Set<DefaultExtendedStatement> issuedStatements = new HashSet<>();
    private final ElapsedTime elapsedTime = ElapsedTime.start();
    private volatile long transactionStartTime = System.currentTimeMillis();
    private volatile boolean closed = false;

    /**
     * The slot arrives locked and alive; its native auto-commit is left as it is.
     */
    protected DefaultExtendedConnection(DefaultExtendedDataSource dataSource, NativeConnection nativeConnection) throws SQLException {
        this.dataSource = dataSource;
        this.nativeConnection = nativeConnection;
    }

    // Statements

    protected DefaultExtendedStatement createExtendedStatement(NativeStatement nativeStatement) throws SQLException {
        return new DefaultExtendedStatement(this, nativeStatement);
    }

    /**
     * A statement from the slot's pool when one with the same key is free, else a new one.
     */
    protected NativeStatement createNativeStatement(StatementKey key) throws SQLException {
        final NativeConnection slot = nativeConnection;
        final NativeStatement pooled;
        synchronized (slot.freePreparedStatements) {
            pooled = slot.freePreparedStatements.remove(key);
        }
        if (pooled != null) return pooled;
        return new NativeStatement(this, key);
    }

    /**
     * Called when a statement is closed: it leaves the issued set and is closed or pooled when the
     * slot is next locked.
     */
    protected void poolStatement(DefaultExtendedStatement statement) {
        synchronized (issuedStatements) {
            issuedStatements.remove(statement);
        }
        final NativeConnection slot = nativeConnection;
        if (slot == NativeConnection.CLOSED) statement.nativeStatement.close();
        else slot.pendingToCloseStatements.add(statement.nativeStatement);
    }

    private DefaultExtendedStatement createStatement(StatementKey key) throws SQLException {
        final NativeStatement nativeStatement = createNativeStatement(key);
        try {
            final DefaultExtendedStatement statement = createExtendedStatement(nativeStatement);
            synchronized (issuedStatements) {
                issuedStatements.add(statement);
            }
            return statement;
        } catch (SQLException | RuntimeException e) {
            nativeStatement.close();
            throw e;
        }
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT, sql, 0, 0, 0, 0, null, null));
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT, sql, resultSetType, resultSetConcurrency, 0, 0, null, null));
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT, sql, resultSetType, resultSetConcurrency, resultSetHoldability, 0, null, null));
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT_AUTO_GENERATED_KEYS, sql, 0, 0, 0, autoGeneratedKeys, null, null));
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT_COLUMN_INDEXES, sql, 0, 0, 0, 0, columnIndexes, null));
    }

    @Override
    public DefaultExtendedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.PREPARE_STATEMENT_COLUMN_NAMES, sql, 0, 0, 0, 0, null, columnNames));
    }

    @Override
    public DefaultExtendedStatement createStatement() throws SQLException {
        return createStatement(new StatementKey(NativeStatement.CREATE_STATEMENT, null, 0, 0, 0, 0, null, null));
    }

    @Override
    public DefaultExtendedStatement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.CREATE_STATEMENT, null, resultSetType, resultSetConcurrency, 0, 0, null, null));
    }

    @Override
    public DefaultExtendedStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return createStatement(new StatementKey(NativeStatement.CREATE_STATEMENT, null, resultSetType, resultSetConcurrency, resultSetHoldability, 0, null, null));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return getNativeConnection().prepareCall(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return getNativeConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return getNativeConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    // Helpers

    @Override
    public <T, E extends Throwable> T parse(String sql, Function<ExtendedResultSet, T, E> parser) throws SQLException, E {
        return parse(sql, Consumer.<ExtendedPreparedStatement, SQLException>none(), parser);
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parse(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Function<ExtendedResultSet, T, E2> parser) throws SQLException, E1, E2 {
        try (DefaultExtendedStatement statement = prepareStatement(sql)) {
            parameterBinder.accept(statement);
            try (DefaultExtendedResultSet resultSet = statement.executeQuery()) {
                return parser.apply(resultSet);
            }
        }
    }

    @Override
    public <E extends Throwable> void executeQuery(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, Consumer<ExtendedResultSet, E> consumer) throws SQLException, E {
        parse(sql, parameterBinder, resultSet -> {
            consumer.accept(resultSet);
            return null;
        });
    }

    @Override
    public <E extends Throwable> void executeQuery(String sql, Consumer<ExtendedResultSet, E> consumer) throws SQLException, E {
        executeQuery(sql, Consumer.none(), consumer);
    }

    /**
     * Binds the parameters and executes the statement.
     */
    @Override
    public <E extends Throwable> void execute(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E {
        try (DefaultExtendedStatement statement = prepareStatement(sql)) {
            parameterBinder.accept(statement);
            statement.execute();
        }
    }

    /**
     * The function works with the prepared statement itself; its result is returned.
     */
    @Override
    public <T, E extends Throwable> T tryExecute(String sql, Function<ExtendedPreparedStatement, T, E> function) throws SQLException, E {
        try (DefaultExtendedStatement statement = prepareStatement(sql)) {
            return function.apply(statement);
        }
    }

    /**
     * The predicate works with the first statement and tells whether it did the job; when it did
     * not, the second statement is bound by the consumer and executed.
     */
    @Override
    public <E1 extends Throwable, E2 extends Throwable> void upsert(String updateSql, Predicate<ExtendedPreparedStatement, E1> statementPredicate, String insertSql, Consumer<ExtendedPreparedStatement, E2> statementConsumer) throws SQLException, E1, E2 {
        try (DefaultExtendedStatement statement = prepareStatement(updateSql)) {
            if (statementPredicate.test(statement)) return;
        }
        try (DefaultExtendedStatement statement = prepareStatement(insertSql)) {
            statementConsumer.accept(statement);
            statement.executeUpdate();
        }
    }

    @Override
    public <T, E extends Throwable> T parseSingleRow(String sql, Function<ExtendedResultSet, T, E> parser, T defaultValue) throws SQLException, E {
        return parseSingleRow(sql, Consumer.<ExtendedPreparedStatement, SQLException>none(), parser, defaultValue);
    }

    /**
     * The default when there is no row; also when the parser read an SQL NULL last, so a NULL
     * read as 0 still gives the default.
     */
    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parseSingleRow(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Function<ExtendedResultSet, T, E2> parser, T defaultValue) throws SQLException, E1, E2 {
        try (DefaultExtendedStatement statement = prepareStatement(sql)) {
            parameterBinder.accept(statement);
            try (DefaultExtendedResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return defaultValue;
                final T value = parser.apply(resultSet);
                if (resultSet.wasNullValid && resultSet.wasNull()) return defaultValue;
                return value;
            }
        }
    }

    // Blobs and clobs

    /**
     * Blob handles are not supported here: onClose runs and the call fails.
     */
    @Override
    public BlobInputStream getBlobInputStream(long blobId, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
        onClose.run();
        throw new SQLFeatureNotSupportedException("Blob handles not supported by " + dataSource.getTypeName());
    }

    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E {
        return getBlobInputStream(sql, parameterBinder, nl.ixvodex.util.function.Runnable.none());
    }

    /**
     * The blob in the first column of the first row. Statement and result set stay open until the
     * stream is closed, which then runs onClose. Without a row or for SQL NULL: null, with
     * everything closed and onClose run.
     */
    public <E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException, E {
        return getFirstColumnStream(sql, parameterBinder, onClose, (resultSet, closeAll) -> resultSet.getBinaryStream(1, closeAll));
    }

    @Override
    public <E extends Throwable> ClobReader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E {
        return getClobReader(sql, parameterBinder, nl.ixvodex.util.function.Runnable.none());
    }

    /**
     * Like getBlobInputStream, for the clob in the first column of the first row.
     */
    <E extends Throwable> ClobReader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException, E {
        return getFirstColumnStream(sql, parameterBinder, onClose, (resultSet, closeAll) -> resultSet.getCharacterStream(1, closeAll));
    }

    /**
     * The stream the getter opens on the first row; the getter is handed the action that closes
     * result set and statement and then runs onClose.
     */
    private <T, E extends Throwable> T getFirstColumnStream(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, nl.ixvodex.util.function.Runnable<SQLException> onClose,
                                                             BiFunction<DefaultExtendedResultSet, nl.ixvodex.util.function.Runnable<SQLException>, T, SQLException> getter) throws SQLException, E {
        final DefaultExtendedStatement statement;
        try {
            statement = prepareStatement(sql);
        } catch (Throwable t) {
            onClose.run();
            throw t;
        }
        final DefaultExtendedResultSet resultSet;
        try {
            parameterBinder.accept(statement);
            resultSet = statement.executeQuery();
        } catch (Throwable t) {
            statement.close();
            onClose.run();
            throw t;
        }
        final nl.ixvodex.util.function.Runnable<SQLException> closeAll = () -> {
            try {
                resultSet.close();
            } finally {
                statement.close();
                onClose.run();
            }
        };
        try {
            if (!resultSet.next()) {
                closeAll.run();
                return null;
            }
        } catch (Throwable t) {
            closeAll.run();
            throw t;
        }
        return getter.apply(resultSet, closeAll);
    }

    /**
     * Runs a close action of a stream handed out by this connection, possibly on another thread.
     * A failure is logged, not thrown, so the actions after it still run; a recoverable or fatal
     * one marks the connection dead.
     */
    public void onClose(nl.ixvodex.util.function.Runnable<? extends Exception> closeAction) {
        try {
            closeAction.run();
        } catch (Exception e) {
            if (dataSource.isRecoverableThrowable(e) || dataSource.isFatalException(e)) markDead(e);
            log.warn("Failed to close stream of %s: %s", dataSource.getUrl(), e);
        }
    }

    /**
     * Told about every read failure of a stream of this connection, before the failure itself is
     * thrown. An interrupt becomes Interruption; a recoverable failure marks the connection dead
     * and becomes IORecoverableException.
     */
    public void inputStreamExceptionConsumer(Throwable throwable) throws IOException {
        ThreadUtils.checkInterrupted();
        if (!dataSource.isRecoverableThrowable(throwable)) return;
        markDead(throwable);
        if (throwable instanceof IORecoverableException) throw (IORecoverableException) throwable;
        throw new IORecoverableException(throwable);
    }

    // Transactions

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        final NativeConnection slot = nativeConnection;
        slot.setAutoCommit(autoCommit);
        // The slot is clean again once auto-commit is as the native connection started.
        slot.autoCommit = autoCommit == dataSource.isInitialAutoCommit(slot);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return nativeConnection.getAutoCommit();
    }

    /**
     * Runs the before-commit hooks, commits natively unless in auto-commit mode, then reports the
     * changed tables.
     */
    @Override
    public void commit() throws SQLException {
        dataSource.beforeCommit(this);
        final String[] tables = getModifiedTables();
        final boolean committed = !getAutoCommit();
        if (committed) getNativeConnection().commit();
        modifiedTables = null;
        transactionStartTime = System.currentTimeMillis();
        dataSource.afterCommit(this, tables, committed);
    }

    /**
     * Runs the SQL and commits.
     */
    @Override
    public void commit(String sql) throws SQLException {
        try (DefaultExtendedStatement statement = createStatement()) {
            statement.execute(sql);
        }
        commit();
    }

    @Override
    public void rollback() throws SQLException {
        if (!getAutoCommit()) getNativeConnection().rollback();
        modifiedTables = null;
        transactionStartTime = System.currentTimeMillis();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        getNativeConnection().rollback(savepoint);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return getNativeConnection().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return getNativeConnection().setSavepoint(name);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        getNativeConnection().releaseSavepoint(savepoint);
    }

    /**
     * Called by statements that change a table; null when the table is not known.
     */
    void addModifiedTable(String tableName) {
        if (modifiedTables == null) modifiedTables = new HashSet<>();
        if (tableName != null) modifiedTables.add(tableName);
    }

    String[] getModifiedTables() {
        return modifiedTables == null ? null : modifiedTables.toArray(new String[0]);
    }

    @Override
    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    // State of the slot

    /**
     * The slot is reconnected before its next use; a retry gets another connection.
     */
    public void markDead(Throwable cause) {
        dataSource.markDead(nativeConnection, cause);
    }

    protected void doHeartbeat() {
        nativeConnection.lastHeartbeatElapsedTime = ElapsedTime.start();
    }

    /**
     * The slot's GMT calendar; only for the thread holding this connection.
     */
    public FastGregorianCalendar getCalendar() {
        return nativeConnection.calendar;
    }

    @Override
    public ElapsedTime getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public java.sql.Connection getNativeConnection() {
        return nativeConnection.getConnection();
    }

    @Override
    public DefaultExtendedDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the statements still open, rolls back changes that were not committed and hands the
     * slot back. Closing twice does nothing.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            final DefaultExtendedStatement[] statements;
            synchronized (issuedStatements) {
                statements = issuedStatements.toArray(new DefaultExtendedStatement[0]);
            }
            for (DefaultExtendedStatement statement : statements)
                statement.close();
            if (modifiedTables != null && !nativeConnection.isDead() && !getAutoCommit()) rollback();
        } catch (SQLException | RuntimeException e) {
            markDead(e);
        } finally {
            dataSource.closeConnection(this);
            nativeConnection = NativeConnection.CLOSED;
        }
    }

    // java.sql.Connection, passed to the native connection

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return getNativeConnection().nativeSQL(sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return getNativeConnection().getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        getNativeConnection().setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return getNativeConnection().isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        getNativeConnection().setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return getNativeConnection().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        getNativeConnection().setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return getNativeConnection().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return getNativeConnection().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        getNativeConnection().clearWarnings();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return getNativeConnection().getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        getNativeConnection().setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        getNativeConnection().setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return getNativeConnection().getHoldability();
    }

    @Override
    public Clob createClob() throws SQLException {
        return getNativeConnection().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return getNativeConnection().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return getNativeConnection().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return getNativeConnection().createSQLXML();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return getNativeConnection().createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return getNativeConnection().createStruct(typeName, attributes);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return !closed && getNativeConnection().isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        getNativeConnection().setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        getNativeConnection().setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return getNativeConnection().getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return getNativeConnection().getClientInfo();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        getNativeConnection().setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return getNativeConnection().getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        getNativeConnection().abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        getNativeConnection().setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return getNativeConnection().getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        return getNativeConnection().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || getNativeConnection().isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return "connection " + nativeConnection.index + " of " + dataSource;
    }
}
