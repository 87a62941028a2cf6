/*
 * Stands in for a prepared statement that is already closed: one shared, stateless instance whose
 * methods all throw SQLException saying the statement is closed, except isClosed, which returns
 * true, and close, which does nothing. A reference switched to this instance makes any further use
 * fail at the first call, while repeated closes stay harmless.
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
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public final class ClosedPreparedStatement implements PreparedStatement{

	/**
	 * The private constructor makes this the only instance; with no fields it holds no state that
	 * callers could change.
	 */
	public final static ClosedPreparedStatement INSTANCE = new ClosedPreparedStatement();

	// Constructor

	private ClosedPreparedStatement() {
	}

	/**
	 * The one-argument SQLException constructor leaves SQLState null and the vendor code zero, so
	 * a caller can tell this failure from a driver error only by its message or by calling
	 * isClosed first.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Nothing is queued; since addBatch throws, a later executeBatch has nothing to run and throws
	 * as well.
	 */
	@Override
	public void addBatch() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Even calls that would only discard state throw, so cleanup code handling a statement that
	 * may be closed must check isClosed first or catch the exception.
	 */
	@Override
	public void clearParameters() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean execute() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Each parameter setter throws before looking at its arguments, so an invalid parameterIndex
	 * or a null value gets the same closed-statement error rather than an index or type error.
	 */
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Stream arguments are neither read nor closed here; the InputStream stays the caller's to
	 * close after this throws.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * The annotation matches the deprecated interface method; behaviour is the same throw as every
	 * other setter.
	 */
	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * The Reader is likewise left untouched and stays the caller's to close.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * All three setObject overloads throw regardless of targetSqlType or scaleOrLength.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * There is no underlying statement to describe, so parameter metadata is refused like
	 * everything else.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * No ResultSet is ever produced, so a caller has nothing to close after this call fails.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Plain getters throw too instead of returning default values, so code reading settings from a
	 * statement that may be closed must check isClosed first.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getMaxRows() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * The only query that answers normally; calling it first lets a caller avoid every
	 * SQLException thrown elsewhere in this class.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return true;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * isPoolable throws rather than reporting false, matching the refusal in setPoolable.
	 */
	@Override
	public boolean isPoolable() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getResultSetType() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int getUpdateCount() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Unlike close, cancel throws instead of doing nothing, so a cancel issued after closing still
	 * surfaces an exception.
	 */
	@Override
	public void cancel() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void clearBatch() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Declared without throws SQLException, so callers holding this concrete type need no handler,
	 * and repeated calls, including from try-with-resources, stay harmless.
	 */
	@Override
	public void close() {
		// Already closed; nothing to do.
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Throws rather than returning an empty update-count array, so an empty batch is never
	 * reported as a success.
	 */
	@Override
	public int[] executeBatch() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * The overloads taking SQL text are rejected the same way whatever the sql value, including
	 * null.
	 */
	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * There is no connection behind this object to hand out, so any connection needed later must
	 * come from elsewhere.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Throws instead of returning null, which is how an open statement reports having no warnings.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	/**
	 * Even type queries fail: unwrap throws, and isWrapperFor below throws instead of returning
	 * false.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException("PreparedStatement is closed");
	}
}
