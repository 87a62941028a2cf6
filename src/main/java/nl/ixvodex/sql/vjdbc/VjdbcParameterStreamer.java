/*
 * Captures prepared-statement parameters as index and value pairs on an ObjectOutputStream handed
 * in by the connection, so a query's parameters travel in a request instead of being bound
 * locally. Each supported setter turns its argument into a serializable value and calls write,
 * which appends the pair at once, so records follow call order and setting one index twice writes
 * two records. Parameter names are parsed from the SQL once, in the constructor. Every execution,
 * batch, metadata and statement-option method throws SQLFeatureNotSupportedException, and the end
 * marker is not written by this class.
 */
package nl.ixvodex.sql.vjdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;

import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.ExtendedPreparedStatement;
import nl.ixvodex.sql.ExtendedResultSet;
import nl.ixvodex.sql.MemoryResultSetMetaData;
import nl.ixvodex.sql.Names;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.UnmodifiableList;

/**
 * Records the parameters set on it into the body of a singleBlobQuery request instead of binding
 * them to a statement. Each set parameter becomes one record: the 1-based index as an int, then
 * the value as an object (null for SQL NULL). The servlet binds the records in this order until
 * the -1 end marker. Streams, readers and LOBs are read to their end into a byte array or a
 * string first. Execution, batches and metadata are not available.
 */
final class VjdbcParameterStreamer implements ExtendedPreparedStatement {
    /**
     * Kept exactly as given; it is returned both as the SQL and as the native SQL, and the table
     * name is derived from it.
     */
    private final String sql;
    /**
     * Belongs to the caller: setters append to it and close leaves it untouched.
     */
    private final ObjectOutputStream out;
    /**
     * Used only to answer getConnection.
     */
    private final VjdbcExtendedConnection connection;
    // Parameter names as SqlUtils derives them from the SQL; the index of a name is its position
    // plus one.
    private final Names parameterNames;

    VjdbcParameterStreamer(final String sql, final ObjectOutputStream out, final VjdbcExtendedConnection connection) throws SQLException {
        this.sql = sql;
        this.out = out;
        this.connection = connection;
        // Parsing happens once, here, so findParameter and getParameterNames reuse the result
        // instead of reparsing the SQL.
        this.parameterNames = new Names(SqlUtils.getParameterNames(sql), Clasz.strings.emptyArray(), sql);
    }

    /**
     * One record is an int index followed by the value through Java serialization, so the value
     * must be Serializable or null; for example setInt(2, 7) writes the int 2 and then an Integer
     * 7.
     */
    private void write(final int parameterIndex, final Object x) throws SQLException {
        try {
            out.writeInt(parameterIndex);
            out.writeObject(x);
        } catch (final IOException e) {
            // Any IOException is rethrown as SQLException with the same message, including
            // NotSerializableException for an object that setObject passes through.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * The whole stream, as VjdbcExtendedStatement.setBinaryStream reads it; null for a null stream.
     */
    private static byte[] read(final InputStream x) throws SQLException {
        try {
            // The setters' length arguments play no part, so the stream is sent in full however
            // long it is.
            return x == null ? null : IOUtils.readBytes(x);
        } catch (final IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * The whole text of the reader; null for a null reader.
     */
    private static String read(final Reader reader) throws SQLException {
        // Checked before the try so that a null reader becomes a null record, which is SQL NULL.
        if (reader == null)
            return null;
        try {
            final StringWriter text = new StringWriter();
            // transferTo copies until end of input and does not close the reader.
            reader.transferTo(text);
            return text.toString();
        } catch (final IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static String readAscii(final InputStream x) throws SQLException {
        // Under US_ASCII, bytes above 127 decode to the replacement character; for example the
        // bytes 72 and 105 become "Hi".
        final byte[] bytes = read(x);
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * A new exception on each call, so the stack trace points at the method that refused.
     */
    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException("Not supported on the parameters of a servlet blob query");
    }

    @Override
    public int findParameter(final String name) throws SQLException {
        // Delegates to Names.find over the names parsed in the constructor.
        return parameterNames.find(name);
    }

    @Override
    public UnmodifiableList<String> getParameterNames() {
        // The Names object is itself the list, so no copy is made.
        return parameterNames;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getNativeSql() {
        // The servlet receives the SQL as given.
        return sql;
    }

    @Override
    public String getTableName() {
        // Derived from the SQL on every call; nothing is cached.
        return SqlUtils.getSqlStatementTableName(sql);
    }

    @Override
    public ExtendedConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        // Nothing to release; the request body belongs to the caller.
    }

    @Override
    public boolean isClosed() {
        // Always false, because close releases nothing and the setters keep working after it.
        return false;
    }

    // Setters: each one writes a record.

    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
        // sqlType is dropped, so the record carries a null with no type.
        write(parameterIndex, null);
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException {
        write(parameterIndex, null);
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        // Autoboxed to Boolean; the other primitive setters likewise send their own wrapper type,
        // such as Byte, Short or Integer, with no widening.
        write(parameterIndex, x);
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setNString(final int parameterIndex, final String value) throws SQLException {
        write(parameterIndex, value);
    }

    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setBlob(final int parameterIndex, final byte[] x) throws SQLException {
        // A byte array blob is written exactly as setBytes writes it.
        write(parameterIndex, x);
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException {
        // Date and Time are serialized as the objects themselves, with no zone conversion, unlike
        // setTimestamp.
        write(parameterIndex, x);
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException {
        write(parameterIndex, x);
    }

    /**
     * Sent as its GMT wall time, which the servlet binds in any zone as the library's statements
     * bind timestamps in the connection's GMT calendar.
     */
    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
        // toInstant keeps nanoseconds, so fractional seconds survive; for example new
        // Timestamp(3600000) becomes the wall time one hour after the epoch in UTC, whatever zone
        // this JVM is in.
        write(parameterIndex, x == null ? null : LocalDateTime.ofInstant(x.toInstant(), ZoneOffset.UTC));
    }

    @Override
    public void setTimestamp(final int parameterIndex, final long x) throws SQLException {
        // x is milliseconds since the epoch; routing it through the Timestamp overload applies the
        // same UTC conversion.
        setTimestamp(parameterIndex, new Timestamp(x));
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        write(parameterIndex, x);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        // Passed through unconverted, so a Timestamp given here skips the UTC conversion, and an
        // object that cannot be serialized fails in write.
        write(parameterIndex, x);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
        // targetSqlType is dropped; only the object is recorded.
        write(parameterIndex, x);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException {
        // Both targetSqlType and scaleOrLength are dropped.
        write(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        // length is ignored; the stream is read to its end and sent as a String, not as bytes.
        write(parameterIndex, readAscii(x));
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        write(parameterIndex, readAscii(x));
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
        write(parameterIndex, readAscii(x));
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        // length is ignored; all bytes go out as one byte array.
        write(parameterIndex, read(x));
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        write(parameterIndex, read(x));
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
        write(parameterIndex, read(x));
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException {
        // A blob given as a stream is sent exactly as setBinaryStream sends it.
        write(parameterIndex, read(inputStream));
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException {
        write(parameterIndex, read(inputStream));
    }

    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
        // Blob positions start at 1, so getBytes(1, length) copies the whole blob into one array;
        // a null Blob becomes a null record.
        write(parameterIndex, x == null ? null : x.getBytes(1, (int) x.length()));
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final int length) throws SQLException {
        // Character streams are read to their end and sent as a String, the same record setString
        // would write; length is ignored.
        write(parameterIndex, read(reader));
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        write(parameterIndex, read(reader));
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader) throws SQLException {
        write(parameterIndex, read(reader));
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException {
        // The N variants are treated like the plain ones, since the record holds a plain String.
        write(parameterIndex, read(value));
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException {
        write(parameterIndex, read(value));
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        // A CLOB from a reader also becomes a plain String record.
        write(parameterIndex, read(reader));
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
        write(parameterIndex, read(reader));
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
        // Clob positions start at 1, so getSubString(1, length) takes every character.
        write(parameterIndex, x == null ? null : x.getSubString(1, (int) x.length()));
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        write(parameterIndex, read(reader));
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader) throws SQLException {
        write(parameterIndex, read(reader));
    }

    @Override
    public void setNClob(final int parameterIndex, final NClob value) throws SQLException {
        // NClob extends Clob, so the Clob path applies unchanged.
        setClob(parameterIndex, value);
    }

    // Values the record format cannot carry.

    @Override
    @Deprecated
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException {
        // Accepting a Calendar and then dropping it would bind a different time from the one the
        // caller meant, so these overloads refuse instead.
        throw notSupported();
    }

    @Override
    public void setTime(final int parameterIndex, final Time x, final Calendar cal) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
        throw notSupported();
    }

    /**
     * Array, Ref, RowId and SQLXML values depend on a live database connection and are not turned
     * into a record.
     */
    @Override
    public void setArray(final int parameterIndex, final Array x) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException {
        throw notSupported();
    }

    @Override
    public void clearParameters() throws SQLException {
        // Records already written cannot be taken back.
        throw notSupported();
    }

    // The servlet runs the query: execution, batches and metadata are not available here.

    @Override
    public ExtendedResultSet executeQuery() throws SQLException {
        throw notSupported();
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean execute() throws SQLException {
        throw notSupported();
    }

    @Override
    public void addBatch() throws SQLException {
        throw notSupported();
    }

    /**
     * The buffered batch variant is refused, like addBatch.
     */
    @Override
    public int[] executeBatchWhenBufferFull() throws SQLException {
        throw notSupported();
    }

    @Override
    public MemoryResultSetMetaData getMetaData() throws SQLException {
        throw notSupported();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw notSupported();
    }

    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        throw notSupported();
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        throw notSupported();
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw notSupported();
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        throw notSupported();
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        throw notSupported();
    }

    @Override
    public void addBatch(final String sql) throws SQLException {
        throw notSupported();
    }

    @Override
    public void clearBatch() throws SQLException {
        throw notSupported();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw notSupported();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw notSupported();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        throw notSupported();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw notSupported();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getMaxRows() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        throw notSupported();
    }

    @Override
    public void cancel() throws SQLException {
        // Nothing runs here, so there is nothing to cancel.
        throw notSupported();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw notSupported();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        throw notSupported();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw notSupported();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw notSupported();
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw notSupported();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw notSupported();
    }

    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw notSupported();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw notSupported();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // This object wraps nothing, so it can only unwrap to itself or one of its own types.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        // True only for types this class itself implements.
        return iface.isInstance(this);
    }
}
