/*
 * Wraps a driver java.sql.ResultSet and forwards each call to it, adding bookkeeping on the way.
 * Each column getter follows the same order: report the column through markColumnUsed, make
 * wasNull() valid, add an estimated byte count to this result set and to the data source's read
 * monitor, then ask the driver. Cursor moves clear the wasNull flag; next() also sends a heartbeat
 * and counts rows reached. The binary and character stream getters wrap the driver's streams so
 * that later reads report their byte counts through logBytesAndDoHeartbeat. A Recycled object
 * shared with the statement caches the metadata snapshot and the column name lookup across
 * executions, and close() tells the statement before closing the driver's result set.
 */
package nl.ixvodex.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only result set over the native result set of a DefaultExtendedStatement. Column reads are
 * counted as bytes read, blob and clob columns come back as BlobInputStream and ClobReader, and
 * cursor moves and stream reads keep the connection's heartbeat. Timestamps are read in the
 * connection's GMT calendar, the one the statement writes them with. Database-specific subclasses
 * override single column getters.
 */
public class DefaultExtendedResultSet implements ReadOnlyResultSet {
    /**
     * Formatter logger, so messages may use printf-style placeholders; only error() writes to it.
     */
    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * Compared with errorCount after each increment, so the count reaching 11 is what ends
     * logging.
     */
    private static final int MAX_ERROR_LOGS = 10;

    /**
     * Result set state that outlives one execution. A pooled prepared statement keeps one and hands
     * it to every result set it produces, so the metadata snapshot and the column name lookup are
     * built once per statement instead of once per execution.
     */
    public static final class Recycled {
        /**
         * Handed to Names together with optionalColumnNames when the column lookup is first built.
         */
        private final String sql;
        private final String[] optionalColumnNames;
        /**
         * Both caches start null and are filled by the first result set that calls getMetaData or
         * findColumn; later result sets sharing this Recycled reuse them without reading their own
         * driver metadata.
         */
        private MemoryResultSetMetaData metaData = null;
        private Names names = null;

        /**
         * optionalColumnNames are the select columns removed from the statement; findColumn
         * resolves them to REMOVED_OPTIONAL_PARAMETER.
         */
        Recycled(String sql, String[] optionalColumnNames) {
            this.sql = sql;
            this.optionalColumnNames = optionalColumnNames;
        }
    }

    /**
     * Every ResultSet call lands here; a subclass that overrides a getter and reads this directly
     * should keep the markColumnUsed, wasNullValid and logBytes steps the base getters follow.
     */
    protected final ResultSet nativeResultSet;
    protected final DefaultExtendedConnection connection;
    /**
     * wasNullValid is true only while a column getter has run since the last cursor move.
     * wasNull() throws while it is false.
     */
    protected boolean wasNullValid = false;
    private final DefaultExtendedStatement statement;
    private final Recycled recycled;
    /**
     * Running total for this result set only; cursor moves never reset it, and the read monitor
     * receives the same amounts.
     */
    private long bytesRead = 0;
    private int errorCount = 0;
    /**
     * Set once by close(); isClosed() also asks the driver, which may have closed the native set
     * on its own.
     */
    private boolean closed = false;

    /**
     * Does no I/O: the metadata and the column lookup are built when first needed.
     */
    protected DefaultExtendedResultSet(DefaultExtendedStatement statement, ResultSet nativeResultSet, Recycled recycled) {
        this.statement = statement;
        // Taken from the statement, so the calendar, the heartbeat and the stream close callbacks
        // all belong to the statement's connection.
        this.connection = statement.connection;
        this.nativeResultSet = nativeResultSet;
        this.recycled = recycled;
    }

    // ExtendedResultSet

    @Override
    public int getInt(int columnIndex, int nullValue) throws SQLException {
        // The one-argument getter runs first because it makes wasNull() valid; calling wasNull()
        // before it would throw. For SQL NULL the driver returns 0, wasNull() is true and
        // nullValue comes back; for a stored 0, wasNull() is false and 0 comes back.
        final int value = getInt(columnIndex);
        return wasNull() ? nullValue : value;
    }

    @Override
    public long getLong(int columnIndex, long nullValue) throws SQLException {
        // Same read-then-check pattern as getInt(int, int), with 8 bytes counted by getLong.
        final long value = getLong(columnIndex);
        return wasNull() ? nullValue : value;
    }

    @Override
    public float getFloat(int columnIndex, float nullValue) throws SQLException {
        // A stored 0.0 or NaN is returned as read; only SQL NULL gives nullValue.
        final float value = getFloat(columnIndex);
        return wasNull() ? nullValue : value;
    }

    @Override
    public double getDouble(int columnIndex, double nullValue) throws SQLException {
        final double value = getDouble(columnIndex);
        return wasNull() ? nullValue : value;
    }

    @Override
    public byte getByte(int columnIndex, byte nullValue) throws SQLException {
        final byte value = getByte(columnIndex);
        return wasNull() ? nullValue : value;
    }

    @Override
    public short getShort(int columnIndex, short nullValue) throws SQLException {
        final short value = getShort(columnIndex);
        return wasNull() ? nullValue : value;
    }

    /**
     * Read in the connection's GMT calendar, the calendar setTimestamp(int, long) writes with.
     */
    @Override
    public long getTimeStampAsMillis(int columnIndex, long nullValue) throws SQLException {
        // wasNullValid is set although the null check below uses the Timestamp itself, so a caller
        // may still ask wasNull() afterwards.
        markColumnUsed(columnIndex);
        wasNullValid = true;
        final Timestamp timestamp = nativeResultSet.getTimestamp(columnIndex, connection.getCalendar());
        // 8 bytes are counted even when the column is NULL.
        logBytes(8L);
        return timestamp == null ? nullValue : timestamp.getTime();
    }

    /**
     * Answers as the data source does; subclasses for a data source that supports blob handles
     * override getBlobHandle.
     */
    @Override
    public boolean isBlobHandleSupported() {
        return connection.getDataSource().isBlobHandleSupported();
    }

    @Override
    public long getBlobHandle(int columnIndex) throws SQLException {
        // Refused here whatever isBlobHandleSupported reports.
        throw new SQLFeatureNotSupportedException("Blob handles are not supported");
    }

    /**
     * Up to 11 errors are logged per result set; after that they are dropped with one closing
     * message.
     */
    @Override
    public void error(Throwable t) {
        // Trace: calls 1 to 10 log and raise errorCount to 10; call 11 logs, raises it to 11 and
        // logs the stop message; from call 12 on this guard returns without logging.
        if (errorCount > MAX_ERROR_LOGS) return;
        log.error("Result set error", t);
        if (++errorCount > MAX_ERROR_LOGS) log.error("Stop logging result set errors, too many errors");
    }

    @Override
    public long getBytesRead() {
        // Includes amounts reported by BlobInputStream and ClobReader while they are read, so it
        // can grow after the getter has returned.
        return bytesRead;
    }

    /**
     * Every column getter calls this first. Nothing is recorded here; it is the point where
     * subclasses and getters report column use.
     */
    @Override
    public void markColumnUsed(int columnIndex) {
    }

    /**
     * The stream reads the native value directly and outlives neither the result set nor the
     * connection's next use.
     */
    @Override
    public BlobInputStream getBinaryStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex, nl.ixvodex.util.function.Runnable.none());
    }

    /**
     * Null for SQL NULL. onClose runs if anything fails before a stream is returned, and also for
     * SQL NULL. On success, ownership passes to the BlobInputStream, which runs onClose through the
     * connection when it is closed. The blob length is not known here, so the stream gets -1.
     */
    public BlobInputStream getBinaryStream(int columnIndex, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
        // The outer guard holds onClose until a stream has been built; method references adapt the
        // SQLException-throwing runnable for the guard and for the connection.
        try (AutoCloseOnFailure closeOnFailure = new AutoCloseOnFailure(onClose::run)) {
            markColumnUsed(columnIndex);
            wasNullValid = true;
            // The inner guard holds the driver's stream so that it is released too if building the
            // BlobInputStream throws; the nested markSuccessful calls release both guards and pass
            // the new stream out.
            try (AutoCloseOnFailure in = new AutoCloseOnFailure(nativeResultSet.getBinaryStream(columnIndex))) {
                // The returned stream reports byte counts to logBytesAndDoHeartbeat as it is read,
                // and its close hands onClose to the connection.
                return in.isNull()
                        ? null
                        : closeOnFailure.markSuccessful(in.markSuccessful(
                        new BlobInputStream(
                                (InputStream) in.get(),
                                -1,
                                this::logBytesAndDoHeartbeat,
                                () -> connection.onClose(onClose::run),
                                connection::inputStreamExceptionConsumer)));
            }
        } catch (Exception e) {
            // The catch also covers failures raised while a guard closes, so every failure reaches
            // the caller as the statement's SQLException.
            throw rethrow(e);
        }
    }

    /**
     * Same ownership rules as getBinaryStream(int, Runnable).
     */
    public ClobReader getCharacterStream(int columnIndex, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
        // Mirrors getBinaryStream(int, Runnable), except that ClobReader takes no length and no
        // exception consumer.
        try (AutoCloseOnFailure closeOnFailure = new AutoCloseOnFailure(onClose::run)) {
            markColumnUsed(columnIndex);
            wasNullValid = true;
            // The driver's reader is guarded the same way as the binary stream above.
            try (AutoCloseOnFailure in = new AutoCloseOnFailure(nativeResultSet.getCharacterStream(columnIndex))) {
                return in.isNull()
                        ? null
                        : closeOnFailure.markSuccessful(in.markSuccessful(
                        new ClobReader(
                                (Reader) in.get(),
                                this::logBytesAndDoHeartbeat,
                                () -> connection.onClose(onClose::run))));
            }
        } catch (Exception e) {
            // Same conversion as in getBinaryStream.
            throw rethrow(e);
        }
    }

    // Helpers for subclasses

    /**
     * Adds to this result set's count and to the data source's read monitor.
     */
    protected void logBytes(long byteCount) {
        // Each call adds the same count to both totals, so getBytesRead and the read monitor move
        // together.
        bytesRead += byteCount;
        statement.dataSource.getReadMonitor().logBytes(byteCount);
    }

    /**
     * Used while streams are read, so a long blob read does not make the connection look idle.
     */
    protected void logBytesAndDoHeartbeat(long byteCount) {
        logBytes(byteCount);
        // Called once per chunk the stream reports, so a long read sends heartbeats as it
        // progresses.
        connection.doHeartbeat();
    }

    /**
     * Returns the exception to throw; see DefaultExtendedStatement.rethrow.
     */
    protected SQLException rethrow(Throwable t) {
        // Callers write throw rethrow(t), so control leaves the caller although this method only
        // returns.
        return statement.rethrow(t);
    }

    // java.sql.ResultSet

    /**
     * Cursor moves make any earlier wasNull result stale. Each row reached is counted by the data
     * source.
     */
    @Override
    public boolean next() throws SQLException {
        // Cleared before the move, so wasNull() refuses even when next() throws.
        wasNullValid = false;
        // The heartbeat goes out before the native fetch.
        connection.doHeartbeat();
        try {
            final boolean hasRow = nativeResultSet.next();
            // Only rows actually reached are counted; the final call that returns false adds
            // nothing, so a result of 3 rows adds 3.
            if (hasRow) statement.dataSource.logQueryRows(1L);
            return hasRow;
        } catch (Throwable t) {
            // Throwable is caught so runtime errors from the driver are converted by the statement
            // too.
            throw rethrow(t);
        }
    }

    /**
     * The native result set is closed at once. A result set left open is closed with its
     * statement.
     */
    @Override
    public void close() throws SQLException {
        if (closed) return;
        // Set first, so a second close() returns at once even if the native close below failed.
        closed = true;
        // The statement is told before the native close, so it stops tracking this result set
        // whatever the native close does.
        statement.resultSetClosed(this);
        try {
            nativeResultSet.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Also true when the driver has closed the native set without close() being called here.
        return closed || nativeResultSet.isClosed();
    }

    @Override
    public boolean wasNull() throws SQLException {
        // The driver's wasNull refers to the last column it read, which may belong to an earlier
        // row; the flag stops that stale answer from being returned.
        if (!wasNullValid) throw new SQLException("Call resultSet.get.. before calling resultSet.wasNull()");
        return nativeResultSet.wasNull();
    }

    /**
     * Labels are matched case-insensitively against the metadata; a removed optional select column
     * gives REMOVED_OPTIONAL_PARAMETER.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Names is built from getMetaData, so the first lookup also takes the metadata snapshot;
        // both stay cached in recycled for later executions of the same statement.
        if (recycled.names == null) recycled.names = new Names(getMetaData(), recycled.optionalColumnNames, recycled.sql);
        return recycled.names.find(columnLabel);
    }

    /**
     * A snapshot, taken once per Recycled and column types passed through the data source's
     * column type override.
     */
    @Override
    public MemoryResultSetMetaData getMetaData() throws SQLException {
        // The predicate accepts every column index. Once cached, this and any other result set
        // sharing recycled return the same snapshot, even after their native sets are closed.
        if (recycled.metaData == null)
            recycled.metaData = new MemoryResultSetMetaData(nativeResultSet.getMetaData(), i -> true, statement.getTableName(), statement.dataSource.resultSetMetaDataType);
        return recycled.metaData;
    }

    @Override
    public DefaultExtendedStatement getStatement() {
        return statement;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Getters below follow this order: mark the column, make wasNull() valid, count bytes,
        // delegate.
        markColumnUsed(columnIndex);
        wasNullValid = true;
        final String value = nativeResultSet.getString(columnIndex);
        // Counts characters, not encoded bytes: "héllo" adds 5. NULL adds nothing.
        if (value != null) logBytes(value.length());
        return value;
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // Fixed-width getters count their Java size, 1 byte here, before the native read, so NULL
        // and failed reads are counted too.
        logBytes(1L);
        return nativeResultSet.getBoolean(columnIndex);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(1L);
        return nativeResultSet.getByte(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(2L);
        return nativeResultSet.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(4L);
        return nativeResultSet.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(4L);
        return nativeResultSet.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getDouble(columnIndex);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // A flat 8 is counted whatever the precision or scale of the value.
        logBytes(8L);
        return nativeResultSet.getBigDecimal(columnIndex, scale);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getBigDecimal(columnIndex);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        final byte[] value = nativeResultSet.getBytes(columnIndex);
        // Counts the array length; an empty array adds 0 and NULL adds nothing.
        if (value != null) logBytes(value.length);
        return value;
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // Without a calendar, date and time use the driver's default; only getTimestamp(int)
        // substitutes the connection calendar.
        logBytes(8L);
        return nativeResultSet.getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getTime(columnIndex);
    }

    /**
     * Read in the connection's GMT calendar, like getTimeStampAsMillis.
     */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getTimestamp(columnIndex, connection.getCalendar());
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        // The caller's calendar is passed through as given.
        return nativeResultSet.getDate(columnIndex, cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getTime(columnIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        // Here the caller's calendar replaces the connection's GMT calendar that getTimestamp(int)
        // uses.
        return nativeResultSet.getTimestamp(columnIndex, cal);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // The raw driver stream is returned: its reads are not counted and send no heartbeat,
        // unlike getBinaryStream.
        return nativeResultSet.getAsciiStream(columnIndex);
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getUnicodeStream(columnIndex);
    }

    @Override
    public ClobReader getCharacterStream(int columnIndex) throws SQLException {
        // SQL NULL gives null; otherwise the ClobReader counts its reads and sends heartbeats like
        // BlobInputStream.
        return getCharacterStream(columnIndex, nl.ixvodex.util.function.Runnable.none());
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // Not wrapped in ClobReader, so reads from it are neither counted nor accompanied by
        // heartbeats.
        return nativeResultSet.getNCharacterStream(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // A flat 8 bytes whatever the column type or the object returned.
        logBytes(8L);
        return nativeResultSet.getObject(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getObject(columnIndex, map);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        logBytes(8L);
        return nativeResultSet.getObject(columnIndex, type);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getRef(columnIndex);
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        // Blob and Clob objects are passed through unwrapped; reads through them bypass logBytes.
        return nativeResultSet.getBlob(columnIndex);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getClob(columnIndex);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getNClob(columnIndex);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getArray(columnIndex);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getURL(columnIndex);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getRowId(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        return nativeResultSet.getSQLXML(columnIndex);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        wasNullValid = true;
        final String value = nativeResultSet.getNString(columnIndex);
        // Counted in characters, like getString.
        if (value != null) logBytes(value.length());
        return value;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings come straight from the driver; the wrapper adds none of its own.
        return nativeResultSet.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        nativeResultSet.clearWarnings();
    }

    @Override
    public String getCursorName() throws SQLException {
        return nativeResultSet.getCursorName();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return nativeResultSet.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return nativeResultSet.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return nativeResultSet.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return nativeResultSet.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Scrolling moves only invalidate wasNull(); unlike next() they send no heartbeat and
        // count no rows.
        wasNullValid = false;
        nativeResultSet.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {
        wasNullValid = false;
        nativeResultSet.afterLast();
    }

    @Override
    public boolean first() throws SQLException {
        wasNullValid = false;
        return nativeResultSet.first();
    }

    @Override
    public boolean last() throws SQLException {
        wasNullValid = false;
        return nativeResultSet.last();
    }

    @Override
    public int getRow() throws SQLException {
        return nativeResultSet.getRow();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.absolute(row);
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        wasNullValid = false;
        return nativeResultSet.relative(rows);
    }

    @Override
    public boolean previous() throws SQLException {
        wasNullValid = false;
        // Rows reached backwards are not counted by logQueryRows.
        return nativeResultSet.previous();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Fetch settings go straight to the driver; the wrapper keeps no copy.
        nativeResultSet.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return nativeResultSet.getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        nativeResultSet.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return nativeResultSet.getFetchSize();
    }

    @Override
    public int getType() throws SQLException {
        return nativeResultSet.getType();
    }

    @Override
    public int getConcurrency() throws SQLException {
        return nativeResultSet.getConcurrency();
    }

    @Override
    public int getHoldability() throws SQLException {
        return nativeResultSet.getHoldability();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row-change queries are answered by the driver; the wrapper tracks no row state.
        return nativeResultSet.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return nativeResultSet.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return nativeResultSet.rowDeleted();
    }

    @Override
    public void refreshRow() throws SQLException {
        nativeResultSet.refreshRow();
    }

    // java.sql.Wrapper

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The wrapper is checked first, so unwrap(ResultSet.class) returns this object rather than
        // the driver's; any other type is left to the driver.
        return iface.isInstance(this) ? iface.cast(this) : nativeResultSet.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Agrees with unwrap: true for types this wrapper implements or the driver can unwrap.
        return iface.isInstance(this) || nativeResultSet.isWrapperFor(iface);
    }
}
