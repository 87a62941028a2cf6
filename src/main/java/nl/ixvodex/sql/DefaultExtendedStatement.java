/*
 * Wraps one pooled native JDBC statement and sends every execution through run: beforeExecute
 * closes the previous result set, applies the thread's query time-out and marks the connection
 * slot busy, the driver call runs, failures pass through rethrow, and a finally block clears the
 * busy mark and logs the query with its elapsed time. A prepared statement takes its rewritten
 * SQL, parameter names, table and result-set data from its NativeStatement. A plain statement
 * rewrites each SQL string at execution and keeps the results in the wrapper's own fields. Every
 * setter binds the driver first and then records a type, length and long value for
 * getSqlWithParameters. close hands the native statement back to the connection and defers closing
 * of any open result set.
 */
package nl.ixvodex.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableList;
import nl.ixvodex.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Statement of a DefaultExtendedConnection, plain or prepared, over a pooled NativeStatement.
 * Before SQL reaches the driver, optional "[...]" parts whose columns do not exist are removed, a
 * missing VALUES part is added to an INSERT, and the data source's SQL preprocessor and
 * toNativeSql are applied. Parameters can be set by name; a removed optional parameter is skipped
 * silently. Driver errors leave through rethrow, which classifies them with the data source.
 * Timestamps are written in the connection's GMT calendar.
 */
public class DefaultExtendedStatement implements ExtendedPreparedStatement, ExtendedStatement {
    /**
     * Formatter logger, so the messages in this file use %s placeholders rather than {} ones.
     */
    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * executeBatchWhenBufferFull runs the batch once this many rows are added.
     */
    private static final int BATCH_BUFFER_SIZE = 1000;

    /**
     * The native statement with what was derived from its SQL. A connection slot keeps prepared
     * ones for reuse under their key, so all of this outlives one DefaultExtendedStatement.
     */
    public static final class NativeStatement {
        public static final Clasz<NativeStatement> clasz = Clasz.get(NativeStatement.class);

        // Values of StatementKey.constructorType, one per kind of JDBC call that creates the
        // native statement. In a key, 0 for the result set type, concurrency or holdability means
        // the driver's default, so the shorter JDBC overload is used.
        static final int CREATE_STATEMENT = 0;
        /**
         * Handled by the default branch of the constructor's switch, so it builds an ordinary
         * prepared statement that honours the result set type, concurrency and holdability in the
         * key.
         */
        static final int PREPARE_STATEMENT = 1;
        static final int PREPARE_STATEMENT_AUTO_GENERATED_KEYS = 2;
        static final int PREPARE_STATEMENT_COLUMN_INDEXES = 3;
        static final int PREPARE_STATEMENT_COLUMN_NAMES = 4;

        /**
         * Identifies the statement in the connection slot. Its sql is the caller's SQL before any
         * rewriting, and the wrapper's constructor copies it into its own sql field.
         */
        public final StatementKey key;
        /**
         * A PreparedStatement exactly when preparedSql is non-null. getNativePreparedStatement
         * relies on this pairing when it casts.
         */
        public final Statement nativeStatement;
        /**
         * The SQL the native statement was prepared with, or null for a plain statement.
         */
        public final String preparedSql;
        /**
         * Built from the SQL after optional columns are removed, together with the names of the
         * columns found missing. findParameter and getParameterNames read it.
         */
        final Names parameterNames;
        /**
         * Table parsed from the rewritten SQL. Updates report it to the connection as modified. It
         * is null for a plain statement, whose wrapper parses each executed SQL instead.
         */
        final String tableName;
        /**
         * Passed to every result set the wrapper creates. It carries the rewritten SQL and the
         * select columns that were removed as missing.
         */
        final DefaultExtendedResultSet.Recycled recycled;
        /**
         * Per parameter (0-based) its java.sql.Types code, its length in bytes or characters, and
         * numeric and time values as longs (floating point values as their raw bits). Only kept
         * for getSqlWithParameters; null for a plain statement.
         */
        public int[] parameterTypes;
        /**
         * Example: setString(1, "abc") records 3 here and setInt records 4, the byte size of an
         * int.
         */
        public long[] parameterLengths;
        /**
         * Example: setDouble(2, 1.5) stores the raw bits of 1.5, and formatParameter turns them
         * back into "1.5".
         */
        public long[] parameterLongs;
        /**
         * Runs once before the statement goes back into the pool.
         */
        public java.lang.Runnable cleanupBeforePoolingRunnable = null;
        /**
         * The native result set left open when the statement was closed. It is closed when the
         * slot next handles its pending statements, so a stream read from it stays usable until
         * then.
         */
        private ResultSet pendingToCloseResultSet = null;

        /**
         * Creates the native statement on the connection's native connection as key describes.
         * For a prepared statement key.sql is rewritten first, see DefaultExtendedStatement.
         */
        NativeStatement(DefaultExtendedConnection connection, StatementKey key) throws SQLException {
            this.key = key;
            // Everything below is created on the driver's own connection, not on the wrapping one.
            final Connection c = connection.getNativeConnection();
            // A plain statement has no SQL yet, so nothing is parsed here. The wrapper fills in
            // its SQL, table and recycled data at each execution.
            if (key.constructorType == CREATE_STATEMENT) {
                this.preparedSql = null;
                // Empty parameter and missing-column arrays with an empty SQL string.
                this.parameterNames = new Names(Clasz.strings.emptyArray(), Clasz.strings.emptyArray(), "");
                this.tableName = null;
                this.recycled = null;
                // Example: a key with TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY and holdability 0
                // takes the middle branch, createStatement(type, concurrency). A key with type 0
                // ignores the other two values entirely.
                this.nativeStatement = key.resultSetType == 0
                        ? c.createStatement()
                        : key.resultSetHoldability == 0
                        ? c.createStatement(key.resultSetType, key.resultSetConcurrency)
                        : c.createStatement(key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);
            } else {
                final DefaultExtendedDataSource dataSource = connection.getDataSource();
                final ArrayBuilder<String> missingColumnNames = Clasz.strings.newArrayBuilder();
                final ArrayBuilder<String> missingColumnSelectNames = Clasz.strings.newArrayBuilder();
                // Optional columns are removed and a missing VALUES part is added on the caller's
                // SQL first. The builders collect the names of the dropped columns as a side
                // effect.
                final String sql = removeOptionalColumns(dataSource, key.sql, missingColumnNames, missingColumnSelectNames);
                // Preprocessing and dialect translation run on the already reduced SQL, and only
                // this native form is prepared by the driver.
                final String nativeSql = toNativeSql(connection, dataSource, sql);
                // Names and table come from the intermediate SQL, not the native one, so they keep
                // the application's syntax even when translation rewrote the text.
                this.parameterNames = new Names(SqlUtils.getParameterNames(sql), missingColumnNames.build(), sql);
                this.tableName = SqlUtils.getSqlStatementTableName(sql);
                this.recycled = new DefaultExtendedResultSet.Recycled(sql, missingColumnSelectNames.build());
                this.preparedSql = nativeSql;
                // Every parameter is a '?' of the native SQL, so this is never too few.
                final int parameterCount = TextUtils.countChar(nativeSql, '?');
                // Example: "WHERE a = ? AND b = ?" gives two slots in each of the three arrays,
                // indexed 0 and 1 for parameters 1 and 2.
                this.parameterTypes = new int[parameterCount];
                this.parameterLengths = new long[parameterCount];
                this.parameterLongs = new long[parameterCount];
                // The key's SQL was already rewritten above. Only the JDBC overload used to
                // prepare it differs per constructor type.
                switch (key.constructorType) {
                    case PREPARE_STATEMENT_AUTO_GENERATED_KEYS:
                        this.nativeStatement = c.prepareStatement(nativeSql, key.autoGeneratedKeys);
                        break;
                    case PREPARE_STATEMENT_COLUMN_INDEXES:
                        this.nativeStatement = c.prepareStatement(nativeSql, key.columnIndexes);
                        break;
                    case PREPARE_STATEMENT_COLUMN_NAMES:
                        this.nativeStatement = c.prepareStatement(nativeSql, key.columnNames);
                        break;
                    default:
                        // Same choice as for createStatement above, with the native SQL as the
                        // first argument.
                        this.nativeStatement = key.resultSetType == 0
                                ? c.prepareStatement(nativeSql)
                                : key.resultSetHoldability == 0
                                ? c.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency)
                                : c.prepareStatement(nativeSql, key.resultSetType, key.resultSetConcurrency, key.resultSetHoldability);
                }
            }
        }

        /**
         * The field is cleared before close, so a failing close is not attempted again on the next
         * pass.
         */
        void closePendingToCloseResultSet() throws SQLException {
            final ResultSet resultSet = pendingToCloseResultSet;
            if (resultSet == null) return;
            pendingToCloseResultSet = null;
            resultSet.close();
        }

        /**
         * Only the driver's batch is cleared here. The wrapper's batchCount is reset in its own
         * clearBatch.
         */
        void clearBatch() throws SQLException {
            nativeStatement.clearBatch();
        }

        /**
         * Also forgets the recorded parameter values.
         */
        void clearParameters() throws SQLException {
            // A plain statement has no recorded parameters, and its native Statement cannot be
            // cast to PreparedStatement.
            if (preparedSql == null) return;
            ((PreparedStatement) nativeStatement).clearParameters();
            // Zero equals Types.NULL, so after clearing, getSqlWithParameters prints "null" for
            // every parameter.
            Arrays.fill(parameterTypes, 0);
            Arrays.fill(parameterLengths, 0);
            Arrays.fill(parameterLongs, 0);
        }

        /**
         * Closes a pending result set and the native statement. Failures are logged, so callers
         * can close many statements in a row.
         */
        void close() {
            // The two closes are tried independently, so the native statement is still closed when
            // closing the result set fails.
            try {
                closePendingToCloseResultSet();
            } catch (SQLException e) {
                log.warn("Failed to close result set of %s: %s", preparedSql, e.getMessage());
            }
            try {
                nativeStatement.close();
            } catch (SQLException e) {
                log.warn("Failed to close statement %s: %s", preparedSql, e.getMessage());
            }
        }
    }

    /**
     * Optional parts whose columns do not exist are removed and reported in the builders; then an
     * INSERT without VALUES gets one.
     */
    private static String removeOptionalColumns(DefaultExtendedDataSource dataSource, String sql, ArrayBuilder<String> missingColumnNames, ArrayBuilder<String> missingColumnSelectNames) throws SQLException {
        return SqlUtils.addInsertValuesPartWhenMissing(SqlUtils.removeNonExistingOptionalColumns(sql, dataSource, missingColumnNames, missingColumnSelectNames));
    }

    /**
     * The data source's SQL preprocessor first, then its dialect translation.
     */
    private static String toNativeSql(DefaultExtendedConnection connection, DefaultExtendedDataSource dataSource, String sql) throws SQLException {
        try {
            return dataSource.toNativeSql(dataSource.sqlPreprocessor.apply(connection, sql));
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Pooled object shared with later wrappers of the same key. The wrapper only reads its derived
     * data, apart from recording parameters and the pending result set.
     */
    public final NativeStatement nativeStatement;
    protected final DefaultExtendedConnection connection;
    /**
     * Cached from the connection at construction. Used for classification, logging and SQL
     * rewriting.
     */
    final DefaultExtendedDataSource dataSource;
    /**
     * For a plain statement these follow the SQL of the last execution.
     */
    private String sql;
    /**
     * For a prepared statement this is the SQL the driver prepared. For a plain statement it stays
     * null until the first execution rewrites an SQL string.
     */
    private String nativeSql;
    /**
     * Passed to connection.addModifiedTable after each write.
     */
    private String tableName;
    private DefaultExtendedResultSet.Recycled recycled;
    /**
     * The current result set wrapper, at most one. beforeExecute closes it and close defers it.
     */
    private DefaultExtendedResultSet resultSet = null;
    /**
     * Rows added since the last executeBatch or clearBatch. executeBatchWhenBufferFull compares it
     * against BATCH_BUFFER_SIZE.
     */
    private int batchCount = 0;
    private boolean closeOnCompletion = false;
    /**
     * Set once by close and never reset, so a closed wrapper stays closed even after its native
     * statement serves another wrapper.
     */
    private boolean closed = false;

    /**
     * Copies the derived data into the wrapper's own fields, so a plain statement's executions can
     * overwrite them without changing the pooled NativeStatement.
     */
    protected DefaultExtendedStatement(DefaultExtendedConnection connection, NativeStatement nativeStatement) throws SQLException {
        this.connection = connection;
        this.nativeStatement = nativeStatement;
        this.dataSource = connection.getDataSource();
        this.sql = nativeStatement.key.sql;
        this.nativeSql = nativeStatement.preparedSql;
        this.tableName = nativeStatement.tableName;
        this.recycled = nativeStatement.recycled;
    }

    // Hooks for subclasses

    protected DefaultExtendedResultSet createExtendedResultSet(ResultSet nativeResultSet, DefaultExtendedResultSet.Recycled recycled) throws SQLException {
        // Every result set handed out passes through here: executeQuery in both forms and
        // getResultSet. A subclass can return its own DefaultExtendedResultSet type.
        return new DefaultExtendedResultSet(this, nativeResultSet, recycled);
    }

    /**
     * The one place where timestamps reach the native statement; written in the connection's GMT
     * calendar.
     */
    protected void setNativeTimestamp(int parameterIndex, Timestamp timestamp) throws SQLException {
        // Both setTimestamp(int, long) and setTimestamp(int, Timestamp) come here. The overload
        // taking an explicit Calendar bypasses this hook and uses the caller's calendar.
        getNativePreparedStatement().setTimestamp(parameterIndex, timestamp, connection.getCalendar());
    }

    protected PreparedStatement getNativePreparedStatement() throws SQLException {
        // The closed check comes first, so a closed plain statement reports "Statement is closed"
        // rather than "Not a prepared statement". Every setter calls this before recording, so a
        // rejected bind records nothing.
        checkClosed();
        if (nativeStatement.preparedSql == null) throw new SQLException("Not a prepared statement");
        return (PreparedStatement) nativeStatement.nativeStatement;
    }

    protected Statement getNativeStatement() throws SQLException {
        checkClosed();
        return nativeStatement.nativeStatement;
    }

    /**
     * The statement that runs the execute methods taking SQL.
     */
    protected Statement getNativeUnpreparedStatement() throws SQLException {
        // Overridable separately from getNativeStatement. By default the SQL-taking execute
        // methods run on the same native object as everything else.
        return getNativeStatement();
    }

    /**
     * Runs before every execution: closes the current result set, applies the time-out the data
     * source set for the thread (in whole seconds, rounded up) and marks the statement as running
     * on its connection slot.
     */
    protected void beforeExecute() throws SQLException {
        checkClosed();
        // The previous result set is closed before the next execution, so the wrapper never keeps
        // one whose native cursor the driver has replaced.
        closeResultSet();
        final NativeConnection nativeConnection = connection.nativeConnection;
        final long queryTimeoutMillis = nativeConnection.queryTimeoutMillis;
        if (queryTimeoutMillis > 0) {
            // Example: 1500 ms gives (1500 + 999) / 1000 = 2 seconds, and 1 ms gives 1 second.
            // Rounding up keeps a positive time-out from becoming 0, which JDBC reads as no limit.
            nativeStatement.nativeStatement.setQueryTimeout((int) ((queryTimeoutMillis + 999) / 1000));
            // The thread's time-out must not stay with the native statement once it is pooled.
            nativeStatement.cleanupBeforePoolingRunnable = () -> {
                try {
                    nativeStatement.nativeStatement.setQueryTimeout(0);
                } catch (SQLException e) {
                    log.debug("Failed to clear the time-out of %s: %s", nativeStatement.preparedSql, e.getMessage());
                }
            };
        }
        // The caller's SQL, not the native form, is recorded on the slot.
        nativeConnection.lastSql = sql;
        // Cleared again in run's finally block, so it names a statement only while that statement
        // executes.
        nativeConnection.runningStatement = this;
        connection.doHeartbeat();
    }

    /**
     * Runs one execution after beforeExecute; failures leave through rethrow. Afterwards, also
     * after a failure, the data source counts and logs it.
     */
    private <T> T run(Supplier<T, SQLException> execution) throws SQLException {
        // Called outside the try block, so a failure here, such as a closed statement, is neither
        // passed through rethrow nor logged by logQuery.
        beforeExecute();
        // Timing starts after beforeExecute, so the logged duration covers only the execution
        // itself.
        final long startNanos = System.nanoTime();
        try {
            return execution.get();
        } catch (Throwable t) {
            // rethrow returns the exception to throw, or throws an Error or Interruption itself.
            throw rethrow(t);
        } finally {
            // Runs after success and failure alike, so the slot never keeps pointing at a finished
            // statement.
            connection.nativeConnection.runningStatement = null;
            connection.doHeartbeat();
            dataSource.logQuery(sql, System.nanoTime() - startNanos);
        }
    }

    /**
     * An execution that returns an update count: the table is marked modified and the count is
     * logged as written.
     */
    private int runUpdate(Supplier<Integer, SQLException> update) throws SQLException {
        // The table is marked and the count logged only after the driver returns. Example: an
        // UPDATE touching 3 rows logs a write of 3; a failing one marks nothing.
        return run(() -> {
            final int count = update.get();
            tableModified();
            dataSource.logWrite(count);
            return count;
        });
    }

    /**
     * An execution that may return a result set; without one the table is marked modified.
     */
    private boolean runExecute(Supplier<Boolean, SQLException> execution) throws SQLException {
        // A false result from execute means an update count or no result, so it is treated as a
        // write; a query that returns rows leaves the table unmarked.
        return run(() -> {
            final boolean hasResultSet = execution.get();
            if (!hasResultSet) tableModified();
            return hasResultSet;
        });
    }

    protected void checkClosed() throws SQLException {
        // Every path to the native statement except cancel, unwrap and isWrapperFor goes through
        // this check.
        if (closed) throw new SQLException("Statement is closed");
    }

    /**
     * Returns the exception to throw for t. The data source's classifiers turn driver errors into
     * SQLRecoverableException, SQLUniqueConstraintViolationException or
     * SQLForeignKeyConstraintViolationException, and a driver time-out under a thread time-out into
     * SQLTimeOutException; other errors keep their message. Errors and interruptions are thrown as
     * they are.
     */
    protected SQLException rethrow(Throwable t) {
        // Errors and interruptions are thrown from here, not returned, so "throw rethrow(t)" never
        // wraps them.
        if (t instanceof Error) throw (Error) t;
        if (t instanceof Interruption) throw (Interruption) t;
        // Already classified exceptions come back unchanged, so passing one through rethrow twice
        // does not wrap it again.
        if (t instanceof SQLRecoverableException || t instanceof SQLUniqueConstraintViolationException || t instanceof SQLForeignKeyConstraintViolationException)
            return (SQLException) t;
        final String message = t.getMessage();
        // A driver time-out under the thread's time-out set through the data source.
        if (t instanceof SQLTimeoutException && connection.nativeConnection.queryTimeoutMillis > 0)
            return new SQLTimeOutException(message, t);
        // Checked on any throwable before the SQLException cast, so a RuntimeException can also
        // come back as SQLRecoverableException.
        if (dataSource.isRecoverableThrowable(t)) return new SQLRecoverableException(message, t);
        // Other non-SQL exceptions are wrapped with their message and kept as cause.
        if (!(t instanceof SQLException)) return new SQLException(message, t);
        final SQLException e = (SQLException) t;
        // The new exception keeps the driver's SQL state, vendor code and the original as cause.
        if (dataSource.isUniqueConstraintViolation(e))
            return new SQLUniqueConstraintViolationException(message, e.getSQLState(), e.getErrorCode(), e);
        if (dataSource.isForeignKeyConstraintViolation(e))
            return new SQLForeignKeyConstraintViolationException(message, e.getSQLState(), e.getErrorCode(), e);
        return e;
    }

    /**
     * The SQL with the recorded parameter values, for diagnostics. Throws nothing.
     */
    String getSqlWithParameters() {
        final int[] types = nativeStatement.parameterTypes;
        // A plain statement (null types) or SQL without parameters gives the SQL unchanged.
        if (types == null || types.length == 0) return sql;
        // String.valueOf prints "null" for a missing SQL instead of failing. Example: "SELECT *
        // FROM t WHERE a = ? AND b = ?" after setInt(1, 5) and setString(2, "ab") gives "... with
        // 1=5, 2=VARCHAR(2)".
        final StringBuilder builder = new StringBuilder(String.valueOf(sql)).append(" with ");
        for (int i = 0; i < types.length; i++) {
            if (i != 0) builder.append(", ");
            builder.append(i + 1).append('=').append(formatParameter(types[i], nativeStatement.parameterLengths[i], nativeStatement.parameterLongs[i]));
        }
        return builder.toString();
    }

    /**
     * Turns one recorded parameter back into text from its type code; only the value kinds that
     * fit in a long are shown as values.
     */
    private String formatParameter(int type, long length, long value) {
        switch (type) {
            case Types.NULL:
                return "null";
            case Types.BOOLEAN:
                return Boolean.toString(value != 0);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Long.toString(value);
            case Types.REAL:
            case Types.DOUBLE:
                // Floats were widened to double before being stored, so setFloat(0.1f) prints
                // 0.10000000149011612.
                return Double.toString(Double.longBitsToDouble(value));
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // DateFormat.format accepts a Number as milliseconds since the epoch, so the
                // stored long is formatted directly.
                return connection.nativeConnection.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value);
            default:
                // Types without a stored value show their name and length. Example: setBytes with
                // 16 bytes prints VARBINARY(16), and setBigDecimal prints DECIMAL(8).
                return JDBCType.valueOf(type).getName() + "(" + length + ")";
        }
    }

    /**
     * Parameter indexes are 1-based; the arrays are 0-based.
     */
    private void setParameter(int parameterIndex, int type, long length, long value) {
        // A plain statement records nothing.
        if (nativeStatement.parameterTypes == null) return;
        // Index 1 goes to slot 0.
        nativeStatement.parameterTypes[parameterIndex - 1] = type;
        nativeStatement.parameterLengths[parameterIndex - 1] = length;
        nativeStatement.parameterLongs[parameterIndex - 1] = value;
    }

    /**
     * A plain statement's SQL goes through the same rewriting as a prepared one.
     */
    private String toNativeSql(String sql) throws SQLException {
        final ArrayBuilder<String> missingColumnNames = Clasz.strings.newArrayBuilder();
        final ArrayBuilder<String> missingColumnSelectNames = Clasz.strings.newArrayBuilder();
        // The same rewriting steps as NativeStatement's constructor, applied per execution.
        final String rewrittenSql = removeOptionalColumns(dataSource, sql, missingColumnNames, missingColumnSelectNames);
        // The fields are replaced so that getSql, getNativeSql, getTableName and the next result
        // set reflect the most recent SQL.
        this.sql = sql;
        this.nativeSql = toNativeSql(connection, dataSource, rewrittenSql);
        this.tableName = SqlUtils.getSqlStatementTableName(rewrittenSql);
        // A new Recycled is created for each execution because the SQL and its missing select
        // columns may differ every time.
        this.recycled = new DefaultExtendedResultSet.Recycled(rewrittenSql, missingColumnSelectNames.build());
        return nativeSql;
    }

    /**
     * Returns its argument so the execution lambdas can register and return the wrapper in one
     * expression.
     */
    private DefaultExtendedResultSet setResultSet(DefaultExtendedResultSet resultSet) {
        this.resultSet = resultSet;
        return resultSet;
    }

    /**
     * Called by the result set when it is closed.
     */
    void resultSetClosed(DefaultExtendedResultSet resultSet) {
        // The identity check means a result set that is no longer current can close later without
        // clearing the current one or triggering closeOnCompletion.
        if (this.resultSet != resultSet) return;
        this.resultSet = null;
        // closeOnCompletion only takes effect when the current result set closes.
        if (closeOnCompletion) close();
    }

    private void closeResultSet() throws SQLException {
        final DefaultExtendedResultSet resultSet = this.resultSet;
        if (resultSet == null) return;
        // The field is cleared before close, so if this close leads to resultSetClosed, the
        // identity check there fails and closeOnCompletion is not triggered by beforeExecute.
        this.resultSet = null;
        resultSet.close();
    }

    private void tableModified() {
        // The connection collects modified tables across all of its statements.
        connection.addModifiedTable(tableName);
    }

    // ExtendedPreparedStatement

    @Override
    public int findParameter(String name) throws SQLException {
        // Looks names up in the pooled Names, so repeated lookups on reused statements share the
        // same parsed data.
        return nativeStatement.parameterNames.find(name);
    }

    @Override
    public UnmodifiableList<String> getParameterNames() {
        return nativeStatement.parameterNames;
    }

    /**
     * Returns an empty array until BATCH_BUFFER_SIZE rows are added, then runs the batch.
     */
    @Override
    public int[] executeBatchWhenBufferFull() throws SQLException {
        // Example: after 999 addBatch calls this returns an empty array, and the 1000th call runs
        // the batch, which resets batchCount to 0. Rows below the threshold stay queued until
        // executeBatch is called.
        if (batchCount < BATCH_BUFFER_SIZE) return new int[0];
        return executeBatch();
    }

    /**
     * Binds null as SQL NULL.
     */
    @Override
    public void setBlob(int parameterIndex, byte[] x) throws SQLException {
        // Recorded as VARBINARY with the array length, as for setBytes.
        setBytes(parameterIndex, x);
    }

    /**
     * Long.MIN_VALUE and Long.MAX_VALUE are bound as SQL NULL. Other values must lie within the
     * data source's supported period.
     */
    @Override
    public void setTimestamp(int parameterIndex, long x) throws SQLException {
        // The two sentinel values map to NULL before the period check, so they are never rejected
        // as out of range.
        if (x == Long.MIN_VALUE || x == Long.MAX_VALUE) {
            setNull(parameterIndex, Types.TIMESTAMP);
            return;
        }
        // The range check runs before the closed check, so an out-of-range value fails with this
        // message even on a closed statement.
        if (!dataSource.getSupportedTimeStampPeriod().contains(x))
            throw new SQLException(x + " not supported");
        checkClosed();
        try {
            // Unlike the other setters, driver failures here pass through rethrow and are
            // classified by the data source.
            setNativeTimestamp(parameterIndex, new Timestamp(x));
            setParameter(parameterIndex, Types.TIMESTAMP, 8L, x);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String getSql() {
        // The caller's SQL before any rewriting.
        return sql;
    }

    @Override
    public String getNativeSql() {
        // Null for a plain statement until its first execution.
        return nativeSql;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public DefaultExtendedResultSet executeQuery() throws SQLException {
        // The new result set becomes current, so the next execution or close of this statement
        // handles it.
        return run(() -> setResultSet(createExtendedResultSet(getNativePreparedStatement().executeQuery(), recycled)));
    }

    @Override
    public DefaultExtendedConnection getConnection() {
        return connection;
    }

    @Override
    public MemoryResultSetMetaData getMetaData() throws SQLException {
        // The driver may return null when it cannot describe the result before execution, and null
        // is passed on.
        final ResultSetMetaData metaData = getNativePreparedStatement().getMetaData();
        // The predicate accepts every column index.
        return metaData == null ? null : new MemoryResultSetMetaData(metaData, i -> true, tableName, dataSource.resultSetMetaDataType);
    }

    /**
     * Throws nothing. A result set still open is closed with the statement's next use, so
     * streams read from it stay usable. The statement then goes back to its connection.
     */
    @Override
    public void close() {
        if (closed) return;
        // Set before pooling, so a second close returns at once and every later use fails
        // checkClosed.
        closed = true;
        final DefaultExtendedResultSet resultSet = this.resultSet;
        if (resultSet != null) {
            this.resultSet = null;
            // Only the native result set is deferred; the wrapper is dropped, and the native
            // statement closes the native result set when its slot next handles pending
            // statements.
            nativeStatement.pendingToCloseResultSet = resultSet.nativeResultSet;
        }
        // The wrapper itself is handed back, and the connection pools its native statement.
        connection.poolStatement(this);
    }

    // java.sql.PreparedStatement

    @Override
    public int executeUpdate() throws SQLException {
        // Runs only on a prepared statement; getNativePreparedStatement inside the lambda fails
        // for a plain one, and rethrow passes that failure on.
        return runUpdate(() -> getNativePreparedStatement().executeUpdate());
    }

    @Override
    public boolean execute() throws SQLException {
        return runExecute(() -> getNativePreparedStatement().execute());
    }

    @Override
    public void addBatch() throws SQLException {
        // batchCount grows only after the driver accepts the row.
        getNativePreparedStatement().addBatch();
        batchCount++;
    }

    @Override
    public void clearParameters() throws SQLException {
        checkClosed();
        // The closed check is needed here because NativeStatement.clearParameters does not check.
        nativeStatement.clearParameters();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return getNativePreparedStatement().getParameterMetaData();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Types.NULL is recorded whatever sqlType was given, so diagnostics print "null".
        getNativePreparedStatement().setNull(parameterIndex, sqlType);
        setParameter(parameterIndex, Types.NULL, 0L, 0L);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        getNativePreparedStatement().setNull(parameterIndex, sqlType, typeName);
        setParameter(parameterIndex, Types.NULL, 0L, 0L);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        getNativePreparedStatement().setBoolean(parameterIndex, x);
        // Recorded as 1 or 0; formatParameter prints true for any non-zero value.
        setParameter(parameterIndex, Types.BOOLEAN, 1L, x ? 1L : 0L);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        getNativePreparedStatement().setByte(parameterIndex, x);
        // For the integer setters the recorded length is the Java type's size in bytes: 1, 2, 4 or
        // 8.
        setParameter(parameterIndex, Types.TINYINT, 1L, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        getNativePreparedStatement().setShort(parameterIndex, x);
        setParameter(parameterIndex, Types.SMALLINT, 2L, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        getNativePreparedStatement().setInt(parameterIndex, x);
        setParameter(parameterIndex, Types.INTEGER, 4L, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        getNativePreparedStatement().setLong(parameterIndex, x);
        setParameter(parameterIndex, Types.BIGINT, 8L, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        getNativePreparedStatement().setFloat(parameterIndex, x);
        // The float is widened to double before its bits are taken, so formatParameter can read
        // REAL and DOUBLE the same way.
        setParameter(parameterIndex, Types.REAL, 4L, Double.doubleToRawLongBits(x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        getNativePreparedStatement().setDouble(parameterIndex, x);
        setParameter(parameterIndex, Types.DOUBLE, 8L, Double.doubleToRawLongBits(x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        getNativePreparedStatement().setBigDecimal(parameterIndex, x);
        // The value is not recorded, only its kind, so diagnostics show DECIMAL(8) for any
        // non-null number.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.DECIMAL, 8L, 0L);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        getNativePreparedStatement().setString(parameterIndex, x);
        // The length is String.length, in UTF-16 units. Example: "abc" records VARCHAR with length
        // 3.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.VARCHAR, x == null ? 0L : x.length(), 0L);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        getNativePreparedStatement().setNString(parameterIndex, x);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.NVARCHAR, x == null ? 0L : x.length(), 0L);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        getNativePreparedStatement().setBytes(parameterIndex, x);
        // Example: a 16-byte array records VARBINARY with length 16; null records NULL with length
        // 0.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.VARBINARY, x == null ? 0L : x.length, 0L);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        getNativePreparedStatement().setDate(parameterIndex, x);
        // Milliseconds are recorded so formatParameter prints the date with the connection's date
        // format.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.DATE, 8L, x == null ? 0L : x.getTime());
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        getNativePreparedStatement().setDate(parameterIndex, x, cal);
        // The calendar is not recorded; diagnostics show the same milliseconds as without it.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.DATE, 8L, x == null ? 0L : x.getTime());
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        getNativePreparedStatement().setTime(parameterIndex, x);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.TIME, 8L, x == null ? 0L : x.getTime());
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        getNativePreparedStatement().setTime(parameterIndex, x, cal);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.TIME, 8L, x == null ? 0L : x.getTime());
    }

    /**
     * Written in the connection's GMT calendar, like setTimestamp(int, long).
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // Null goes through setNull with TIMESTAMP, so it reaches the driver as a typed NULL.
        if (x == null) {
            setNull(parameterIndex, Types.TIMESTAMP);
            return;
        }
        // The closed check happens inside setNativeTimestamp through getNativePreparedStatement.
        setNativeTimestamp(parameterIndex, x);
        setParameter(parameterIndex, Types.TIMESTAMP, 8L, x.getTime());
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        // The caller's calendar is used as given, bypassing setNativeTimestamp and the
        // connection's GMT calendar.
        getNativePreparedStatement().setTimestamp(parameterIndex, x, cal);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.TIMESTAMP, 8L, x == null ? 0L : x.getTime());
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
        // Only the declared length is recorded; the stream is not read here.
        setParameter(parameterIndex, Types.LONGVARCHAR, length, 0L);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        getNativePreparedStatement().setAsciiStream(parameterIndex, x, length);
        setParameter(parameterIndex, Types.LONGVARCHAR, length, 0L);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        getNativePreparedStatement().setAsciiStream(parameterIndex, x);
        // Without a length, 0 is recorded, so diagnostics print LONGVARCHAR(0).
        setParameter(parameterIndex, Types.LONGVARCHAR, 0L, 0L);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        getNativePreparedStatement().setUnicodeStream(parameterIndex, x, length);
        // Recorded as LONGVARCHAR like the ASCII streams.
        setParameter(parameterIndex, Types.LONGVARCHAR, length, 0L);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
        // Subclasses may override this int form; the long overload forwards to it when the length
        // fits.
        setParameter(parameterIndex, Types.LONGVARBINARY, length, 0L);
    }

    /**
     * A length that fits in an int goes through setBinaryStream(int, InputStream, int), the form
     * subclasses specialise. A negative length, the size of a BlobInputStream whose size is not
     * known, binds the stream without a length.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // Example: -1 binds the stream without a length, 1024 goes to the int overload, and
        // 5,000,000,000 exceeds Integer.MAX_VALUE and goes straight to the driver's long form.
        if (length < 0) {
            setBinaryStream(parameterIndex, x);
        } else if (length <= Integer.MAX_VALUE) {
            setBinaryStream(parameterIndex, x, (int) length);
        } else {
            getNativePreparedStatement().setBinaryStream(parameterIndex, x, length);
            setParameter(parameterIndex, Types.LONGVARBINARY, length, 0L);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        getNativePreparedStatement().setBinaryStream(parameterIndex, x);
        // No length is known, so 0 is recorded.
        setParameter(parameterIndex, Types.LONGVARBINARY, 0L, 0L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
        // Character streams record LONGVARCHAR with the declared length in characters.
        setParameter(parameterIndex, Types.LONGVARCHAR, length, 0L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, Types.LONGVARCHAR, length, 0L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        getNativePreparedStatement().setCharacterStream(parameterIndex, reader);
        setParameter(parameterIndex, Types.LONGVARCHAR, 0L, 0L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        getNativePreparedStatement().setNCharacterStream(parameterIndex, value, length);
        // National character streams record LONGNVARCHAR.
        setParameter(parameterIndex, Types.LONGNVARCHAR, length, 0L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        getNativePreparedStatement().setNCharacterStream(parameterIndex, value);
        setParameter(parameterIndex, Types.LONGNVARCHAR, 0L, 0L);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType);
        // Recorded as JAVA_OBJECT whatever targetSqlType says, so diagnostics print
        // JAVA_OBJECT(0).
        setParameter(parameterIndex, x == null ? Types.NULL : Types.JAVA_OBJECT, 0L, 0L);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        getNativePreparedStatement().setObject(parameterIndex, x);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.JAVA_OBJECT, 0L, 0L);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        getNativePreparedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        setParameter(parameterIndex, x == null ? Types.NULL : Types.JAVA_OBJECT, 0L, 0L);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        getNativePreparedStatement().setRef(parameterIndex, x);
        // REF is recorded even when x is null.
        setParameter(parameterIndex, Types.REF, 0L, 0L);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        getNativePreparedStatement().setBlob(parameterIndex, x);
        // A Blob object has no recorded length; the stream forms below record the length given.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.BLOB, 0L, 0L);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        getNativePreparedStatement().setBlob(parameterIndex, inputStream, length);
        // A null stream is still recorded as BLOB, since only the stream's length argument is
        // checked.
        setParameter(parameterIndex, Types.BLOB, length, 0L);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        getNativePreparedStatement().setBlob(parameterIndex, inputStream);
        setParameter(parameterIndex, Types.BLOB, 0L, 0L);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        getNativePreparedStatement().setClob(parameterIndex, x);
        // CLOB mirrors the BLOB setters: objects record 0, readers record their given length.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.CLOB, 0L, 0L);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        getNativePreparedStatement().setClob(parameterIndex, reader, length);
        setParameter(parameterIndex, Types.CLOB, length, 0L);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        getNativePreparedStatement().setClob(parameterIndex, reader);
        setParameter(parameterIndex, Types.CLOB, 0L, 0L);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        getNativePreparedStatement().setNClob(parameterIndex, value);
        // NCLOB follows the same pattern as CLOB.
        setParameter(parameterIndex, value == null ? Types.NULL : Types.NCLOB, 0L, 0L);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        getNativePreparedStatement().setNClob(parameterIndex, reader, length);
        setParameter(parameterIndex, Types.NCLOB, length, 0L);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        getNativePreparedStatement().setNClob(parameterIndex, reader);
        setParameter(parameterIndex, Types.NCLOB, 0L, 0L);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        getNativePreparedStatement().setArray(parameterIndex, x);
        // Arrays record only their kind.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.ARRAY, 0L, 0L);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        getNativePreparedStatement().setURL(parameterIndex, x);
        // A URL is recorded as DATALINK, the JDBC type for external links.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.DATALINK, 0L, 0L);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        getNativePreparedStatement().setRowId(parameterIndex, x);
        // A RowId records ROWID with no length.
        setParameter(parameterIndex, x == null ? Types.NULL : Types.ROWID, 0L, 0L);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        getNativePreparedStatement().setSQLXML(parameterIndex, xmlObject);
        // SQLXML records its kind only.
        setParameter(parameterIndex, xmlObject == null ? Types.NULL : Types.SQLXML, 0L, 0L);
    }

    // java.sql.Statement

    @Override
    public DefaultExtendedResultSet executeQuery(String sql) throws SQLException {
        // Rewriting happens before run, so its failures are thrown as they are, without rethrow or
        // query logging. It also updates sql, tableName and recycled, which run then logs and the
        // result set uses.
        final String nativeSql = toNativeSql(sql);
        return run(() -> setResultSet(createExtendedResultSet(getNativeUnpreparedStatement().executeQuery(nativeSql), recycled)));
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        // The lambda captures the local nativeSql, not the field.
        return runUpdate(() -> getNativeUnpreparedStatement().executeUpdate(nativeSql));
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        // These overloads pass their key or column argument to the driver unchanged after the SQL
        // is rewritten.
        return runUpdate(() -> getNativeUnpreparedStatement().executeUpdate(nativeSql, autoGeneratedKeys));
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        return runUpdate(() -> getNativeUnpreparedStatement().executeUpdate(nativeSql, columnIndexes));
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        return runUpdate(() -> getNativeUnpreparedStatement().executeUpdate(nativeSql, columnNames));
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        // Rows returned mean no table is marked; an update count marks the table parsed from this
        // SQL.
        return runExecute(() -> getNativeUnpreparedStatement().execute(nativeSql));
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        return runExecute(() -> getNativeUnpreparedStatement().execute(nativeSql, autoGeneratedKeys));
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        return runExecute(() -> getNativeUnpreparedStatement().execute(nativeSql, columnIndexes));
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        final String nativeSql = toNativeSql(sql);
        return runExecute(() -> getNativeUnpreparedStatement().execute(nativeSql, columnNames));
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // Each added SQL is rewritten, so tableName ends as the table of the last added statement,
        // which executeBatch then marks modified.
        getNativeUnpreparedStatement().addBatch(toNativeSql(sql));
        batchCount++;
    }

    @Override
    public void clearBatch() throws SQLException {
        // The count is reset only after the driver cleared its batch.
        getNativeStatement().clearBatch();
        batchCount = 0;
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return run(() -> {
            // Example: counts {1, SUCCESS_NO_INFO, 3} give a logged write of 4.
            final int[] counts = getNativeStatement().executeBatch();
            // Reset inside the execution, so a failed batch keeps its count.
            batchCount = 0;
            tableModified();
            long written = 0;
            // Negative counts (SUCCESS_NO_INFO) tell no number of rows.
            for (int count : counts) if (count > 0) written += count;
            dataSource.logWrite(written);
            return counts;
        });
    }

    /**
     * The result set of the last execute, wrapped once.
     */
    @Override
    public DefaultExtendedResultSet getResultSet() throws SQLException {
        // The existing wrapper is returned, so repeated calls give the same object.
        if (resultSet != null) return resultSet;
        // The driver's current result set is wrapped and becomes current, so the next execution
        // closes it.
        final ResultSet nativeResultSet = getNativeStatement().getResultSet();
        return nativeResultSet == null ? null : setResultSet(createExtendedResultSet(nativeResultSet, recycled));
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // The driver closes the current result set.
        resultSet = null;
        return getNativeStatement().getMoreResults();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // With KEEP_CURRENT_RESULT the current wrapper stays registered; any other mode drops it
        // as the driver closes it.
        if (current != KEEP_CURRENT_RESULT) resultSet = null;
        return getNativeStatement().getMoreResults(current);
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // Passed straight to the driver; no table marking or logging happens here.
        return getNativeStatement().getUpdateCount();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        // Returned unwrapped and not registered as the current result set, so beforeExecute does
        // not close it.
        return getNativeStatement().getGeneratedKeys();
    }

    @Override
    public boolean isClosed() {
        // No closed check, so this can be asked at any time.
        return closed;
    }

    /**
     * Kept here, not on the native statement, which is pooled: the statement closes once its
     * result set is closed.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        checkClosed();
        // The flag is acted on in resultSetClosed.
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        checkClosed();
        return closeOnCompletion;
    }

    /**
     * Not checked for closed, so another thread can cancel a running statement.
     */
    @Override
    public void cancel() throws SQLException {
        // Uses the field directly, bypassing checkClosed.
        nativeStatement.nativeStatement.cancel();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        // The settings below go straight to the native statement, which is pooled and reused by
        // later wrappers.
        return getNativeStatement().getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        getNativeStatement().setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return getNativeStatement().getMaxRows();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        getNativeStatement().setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        getNativeStatement().setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        // After an execution under a thread time-out this returns the rounded seconds that
        // beforeExecute set.
        return getNativeStatement().getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        // beforeExecute overwrites this value whenever the connection has a thread time-out.
        getNativeStatement().setQueryTimeout(seconds);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return getNativeStatement().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        getNativeStatement().clearWarnings();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        getNativeStatement().setCursorName(name);
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        getNativeStatement().setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return getNativeStatement().getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        getNativeStatement().setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return getNativeStatement().getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return getNativeStatement().getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return getNativeStatement().getResultSetType();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return getNativeStatement().getResultSetHoldability();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        getNativeStatement().setPoolable(poolable);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return getNativeStatement().isPoolable();
    }

    // java.sql.Wrapper

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The wrapper itself answers first, so unwrapping to ExtendedStatement or this class
        // returns the wrapper, and anything else is asked of the driver.
        return iface.isInstance(this) ? iface.cast(this) : nativeStatement.nativeStatement.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Checks the wrapper first, then the native statement, in the same order as unwrap.
        return iface.isInstance(this) || nativeStatement.nativeStatement.isWrapperFor(iface);
    }
}
