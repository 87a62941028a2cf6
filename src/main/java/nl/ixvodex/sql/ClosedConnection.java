/*
 * Stands in for a connection that has no live driver behind it: one stateless shared object whose
 * JDBC methods throw SQLException with the same message. Only isClosed answers (always true) and
 * only close does nothing. Callers can hold INSTANCE where a real connection would sit and test
 * for it by identity or through isClosed. Any other use surfaces as an exception at the call site.
 * The two setClientInfo overloads throw SQLClientInfoException with an empty map of failed
 * properties, as their signature requires.
 */
package nl.ixvodex.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Null object for a connection that has been closed or not yet opened. Every JDBC call throws
 * SQLException with the same message, except isClosed and close, so use of a pool slot without a
 * live connection fails loudly instead of reaching a driver.
 */
public final class ClosedConnection implements Connection
{
	/**
	 * The only instance. The class has no state, so one shared object serves every caller and
	 * identity comparison against INSTANCE is enough.
	 */
	public static final ClosedConnection INSTANCE = new ClosedConnection();

	/**
	 * Private so that INSTANCE stays the only object of this type.
	 */
	private ClosedConnection()
	{
	}

	/**
	 * Every statement factory fails here, so no statement can ever be created from this object;
	 * each overload below keeps the same message, so the log text is the same whichever call
	 * failed.
	 */
	public Statement createStatement()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * The sql argument is never read or checked; even null statement text gets the
	 * closed-connection error, not a complaint about the argument.
	 */
	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public CallableStatement prepareCall(String sql)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public String nativeSQL(String sql)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Settings are refused rather than recorded, so a caller cannot believe a mode was applied
	 * when no driver will ever see it.
	 */
	public void setAutoCommit(boolean autoCommit)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public boolean getAutoCommit()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * commit and rollback throw instead of acting as no-ops, so a caller that thought it held an
	 * open transaction learns that nothing was committed or undone through this object.
	 */
	public void commit()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void rollback()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public DatabaseMetaData getMetaData()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void setReadOnly(boolean readOnly)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public boolean isReadOnly()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void setCatalog(String catalog)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public String getCatalog()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * The level is not checked against the Connection constants; any int, valid or not, gets the
	 * same closed-connection error.
	 */
	public void setTransactionIsolation(int level)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public int getTransactionIsolation()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public SQLWarning getWarnings()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void clearWarnings()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Map<String, Class<?>> getTypeMap()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void setTypeMap(Map<String, Class<?>> map)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void setHoldability(int holdability)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public int getHoldability()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * No Savepoint can come from this object, so rollback(Savepoint) and releaseSavepoint below
	 * throw whatever argument they are given, null included.
	 */
	public Savepoint setSavepoint()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Savepoint setSavepoint(String name)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void rollback(Savepoint savepoint)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void releaseSavepoint(Savepoint savepoint)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * The LOB, XML, array and struct factories fail as well, so no driver-side object can be made
	 * through this connection.
	 */
	public Clob createClob()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Blob createBlob()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public NClob createNClob()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public SQLXML createSQLXML()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Throws instead of returning false, and the timeout is never read; a caller probing liveness
	 * with isValid must catch SQLException, whereas isClosed answers without throwing.
	 */
	public boolean isValid(int timeout)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Connection declares SQLClientInfoException here, so the closed state is reported with that
	 * subtype.
	 */
	public void setClientInfo(String name, String value)
		throws SQLClientInfoException
	{
		throw new SQLClientInfoException("Connection is closed", Collections.emptyMap());
	}

	public void setClientInfo(Properties properties)
		throws SQLClientInfoException
	{
		// Like the single-value overload, the map of failed properties is Collections.emptyMap,
		// which is immutable; the properties argument is never read.
		throw new SQLClientInfoException("Connection is closed", Collections.emptyMap());
	}

	/**
	 * The getters declare only SQLException, so they report the closed state with the plain type
	 * rather than SQLClientInfoException.
	 */
	public String getClientInfo(String name)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Properties getClientInfo()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Array createArrayOf(String typeName, Object[] elements)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public Struct createStruct(String typeName, Object[] attributes)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public void setSchema(String schema)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public String getSchema()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * abort throws even though close is a no-op; code that aborts a connection which may already
	 * be this object has to handle the exception.
	 */
	public void abort(Executor executor)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Neither the executor nor the milliseconds value is read; the call fails before either
	 * matters.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	public int getNetworkTimeout()
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Does not throw, so callers can check the state before calling anything else.
	 */
	public boolean isClosed()
	{
		return true;
	}

	/**
	 * A no-op rather than a throw, because JDBC allows close on an already closed connection.
	 * Repeated or defensive closes stay harmless.
	 */
	public void close()
	{
	}

	/**
	 * Even wrapper queries throw, so nothing can reach an underlying connection through this
	 * object.
	 */
	public <T> T unwrap(Class<T> iface)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}

	/**
	 * Throws rather than answering false, so unwrap and isWrapperFor both refuse, and neither
	 * reveals whether any wrapped type exists.
	 */
	public boolean isWrapperFor(Class<?> iface)
		throws SQLException
	{
		throw new SQLException("Connection is closed");
	}
}
