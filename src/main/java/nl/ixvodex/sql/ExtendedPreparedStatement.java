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
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import nl.ixvodex.util.UnmodifiableList;
import nl.ixvodex.util.io.ChunkedByteArrayInputStream;

/**
 * Adds name-based parameter setters to PreparedStatement. Every named setter resolves its index
 * with findParameter and becomes a no-op when the parameter is an optional one removed from the
 * statement, so callers can set it unconditionally.
 */
public interface ExtendedPreparedStatement extends PreparedStatement {
    // Index returned by findParameter for an optional parameter that is not present in the statement
    int REMOVED_OPTIONAL_PARAMETER = -2;

    /**
     * Returns the parameter index for the name, or REMOVED_OPTIONAL_PARAMETER when the optional
     * parameter is not part of this statement.
     */
    int findParameter(String name) throws SQLException;
    // Returns ifOnMissing when the named parameter was removed, otherwise the name itself
    default String findParameter(String name, String ifOnMissing) throws SQLException {
        // Any exception thrown by the lookup propagates; only the removed marker selects the
        // fallback text.
        return (findParameter(name) == REMOVED_OPTIONAL_PARAMETER) ? ifOnMissing : name;
    }

    /**
     * Names of the statement's parameters, handed out as an unmodifiable list.
     */
    UnmodifiableList<String> getParameterNames();

    int[] executeBatchWhenBufferFull() throws SQLException;

    void setBlob(int parameterIndex, byte[] x) throws SQLException;

    void setTimestamp(int parameterIndex, long x) throws SQLException;

    String getSql();

    String getNativeSql();

    String getTableName();

    /**
     * The overrides below narrow the return types to the extended interfaces, so callers get them
     * without casting.
     */
    @Override
    ExtendedResultSet executeQuery() throws SQLException;

    @Override
    ExtendedConnection getConnection();

    @Override
    MemoryResultSetMetaData getMetaData() throws SQLException;

    /**
     * Declared without SQLException, so implementations cannot throw checked exceptions here and
     * callers, including try-with-resources, need not catch them.
     */
    @Override
    void close();

    /**
     * Template for every named setter below: resolve the index first, skip silently for a removed
     * optional parameter, otherwise delegate to the index-based setter.
     */
    default void setByte(String name, byte x) throws SQLException {
        int parameterIndex = findParameter(name);
        // The value is dropped without error rather than failing, because the statement no longer
        // contains this placeholder.
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setByte(parameterIndex, x);
    }

    default void setDouble(String name, double v) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setDouble(parameterIndex, v);
    }

    default void setFloat(String name, float x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setFloat(parameterIndex, x);
    }

    default void setInt(String name, int x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setInt(parameterIndex, x);
    }

    default void setNull(String name, int sqlType) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNull(parameterIndex, sqlType);
    }

    default void setLong(String name, long x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setLong(parameterIndex, x);
    }

    default void setShort(String name, short x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setShort(parameterIndex, x);
    }

    default void setBoolean(String name, boolean x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBoolean(parameterIndex, x);
    }

    default void setBytes(String name, byte[] x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBytes(parameterIndex, x);
    }

    default void setAsciiStream(String name, InputStream x, int length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setAsciiStream(parameterIndex, x, length);
    }

    default void setBinaryStream(String name, InputStream x, int length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBinaryStream(parameterIndex, x, length);
    }

    /**
     * Unlike the InputStream overloads, no length is passed in; it is taken from the stream.
     */
    default void setBinaryStream(String name, ChunkedByteArrayInputStream x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        // A null stream throws NullPointerException here when the parameter is present, because
        // size() is called on it; for a removed parameter the method returns before that.
        setBinaryStream(parameterIndex, x, x.size());
    }

    /**
     * A null stream binds SQL NULL of type BINARY; otherwise the length passed on is the stream's
     * blob size.
     */
    default void setBinaryStream(String name, BlobInputStream x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        // The removed check runs first, so a removed parameter with a null stream does nothing.
        // setNull by name repeats the index lookup, which gives the same result as the check
        // above.
        if (x == null) setNull(name, Types.BINARY);
        else setBinaryStream(parameterIndex, x, x.getBlobSize());
    }

    default void setUnicodeStream(String name, InputStream x, int length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setUnicodeStream(parameterIndex, x, length);
    }

    default void setCharacterStream(String name, Reader reader, int length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setCharacterStream(parameterIndex, reader, length);
    }

    default void setObject(String name, Object x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setObject(parameterIndex, x);
    }

    default void setObject(String name, Object x, int targetSqlType) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setObject(parameterIndex, x, targetSqlType);
    }

    default void setObject(String name, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    default void setAsciiStream(String name, InputStream x, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setAsciiStream(parameterIndex, x, length);
    }

    default void setBinaryStream(String name, InputStream x, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBinaryStream(parameterIndex, x, length);
    }

    default void setCharacterStream(String name, Reader reader, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setCharacterStream(parameterIndex, reader, length);
    }

    default void setAsciiStream(String name, InputStream x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setAsciiStream(parameterIndex, x);
    }

    default void setBinaryStream(String name, InputStream x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBinaryStream(parameterIndex, x);
    }

    default void setCharacterStream(String name, Reader reader) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setCharacterStream(parameterIndex, reader);
    }

    default void setNCharacterStream(String name, Reader value) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNCharacterStream(parameterIndex, value);
    }

    default void setClob(String name, Reader reader) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setClob(parameterIndex, reader);
    }

    default void setBlob(String name, InputStream inputStream) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBlob(parameterIndex, inputStream);
    }

    default void setNClob(String name, Reader reader) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNClob(parameterIndex, reader);
    }

    default void setNull(String name, int sqlType, String typeName) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNull(parameterIndex, sqlType, typeName);
    }

    default void setString(String name, String x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setString(parameterIndex, x);
    }

    default void setBigDecimal(String name, BigDecimal x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBigDecimal(parameterIndex, x);
    }

    default void setURL(String name, URL x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setURL(parameterIndex, x);
    }
    default void setArray(String name, Array array) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setArray(parameterIndex, array);
    }

    default void setBlob(String name, Blob blob) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBlob(parameterIndex, blob);
    }

    default void setClob(String name, Clob clob) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setClob(parameterIndex, clob);
    }

    default void setDate(String name, Date date) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setDate(parameterIndex, date);
    }

    default void setRowId(String name, RowId rowId) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setRowId(parameterIndex, rowId);
    }

    default void setNString(String name, String x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNString(parameterIndex, x);
    }

    default void setNCharacterStream(String name, Reader value, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNCharacterStream(parameterIndex, value, length);
    }

    default void setNClob(String name, NClob value) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNClob(parameterIndex, value);
    }

    default void setClob(String name, Reader reader, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setClob(parameterIndex, reader, length);
    }

    default void setBlob(String name, InputStream inputStream, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBlob(parameterIndex, inputStream, length);
    }

    default void setNClob(String name, Reader reader, long length) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setNClob(parameterIndex, reader, length);
    }

    default void setSQLXML(String name, SQLXML xmlObject) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setSQLXML(parameterIndex, xmlObject);
    }

    default void setRef(String name, Ref ref) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setRef(parameterIndex, ref);
    }

    default void setTime(String name, Time x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setTime(parameterIndex, x);
    }

    default void setTimestamp(String name, Timestamp x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setTimestamp(parameterIndex, x);
    }

    default void setDate(String name, Date x, Calendar cal) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setDate(parameterIndex, x, cal);
    }

    default void setTime(String name, Time x, Calendar cal) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setTime(parameterIndex, x, cal);
    }

    default void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setTimestamp(parameterIndex, x, cal);
    }

    /**
     * Delegates to the byte array setBlob declared on this interface, which each implementation
     * must provide.
     */
    default void setBlob(String name, byte[] x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setBlob(parameterIndex, x);
    }

    /**
     * Delegates to the long-valued setTimestamp declared on this interface, not to a JDBC method.
     */
    default void setTimestamp(String name, long x) throws SQLException {
        int parameterIndex = findParameter(name);
        if (parameterIndex == REMOVED_OPTIONAL_PARAMETER) return;
        setTimestamp(parameterIndex, x);
    }
}
