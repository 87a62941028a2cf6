package nl.ixvodex.sql.firebird;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;

import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TransferableLock;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.jdbc.FBDriver;
import org.firebirdsql.management.FBManager;

/**
 * A Firebird database file served by the local Firebird server (localhost, port 3050), reached
 * with Jaybird's pure Java (type 4) driver. User and password come from the Firebird client's own
 * settings ISC_USER and ISC_PASSWORD, SYSDBA/masterkey when unset. Text is UTF8, so column widths
 * count characters.
 */
public final class FirebirdExtendedDataSource extends DefaultExtendedDataSource
{
	private static final Driver DRIVER = new FBDriver();
	private static final String HOST = "localhost";
	private static final int PORT = 3050;
	/**
	 * DOUBLE not yet followed by PRECISION; toNativeSql runs on every statement.
	 */
	private static final Pattern DOUBLE = Pattern.compile("\\bDOUBLE\\b(?!\\s+PRECISION)");

	private final File fdb;
	/**
	 * One per data source, shared by all its connections, so they commit one at a time.
	 */
	private final AutoLock commitLock = new AutoLock(new TransferableLock());

	private FirebirdExtendedDataSource(final Builder builder) throws SQLException
	{
		super(DRIVER,
				UrlUserPassword.create("jdbc:firebirdsql:" + HOST + "/" + PORT + ":" + builder.fdb.getAbsolutePath(),
						TextUtils.defaultIfNull(System.getenv("ISC_USER"), "SYSDBA"),
						TextUtils.defaultIfNull(System.getenv("ISC_PASSWORD"), "masterkey")),
				"",
				(conn, sql) -> sql,
				TriFunction.NULL,
				"Firebird",
				new EmbeddedDatabaseServerTime(),
				null,
				builder.connectionCount,
				false,
				false,
				null);
		this.fdb = builder.fdb;

		// A missing file is created only when the builder allows it; otherwise construction fails
		// before any connection is opened.
		if (!fdb.exists())
		{
			if (builder.createIfNotExist)
				createDatabase();
			else
				throw new SQLException("Database not exist " + fdb);
		}
		initConnections();
		// Registered only after the connections have opened.
		DATA_SOURCES.add(this);
	}

	private void createDatabase() throws SQLException
	{
		final Properties properties = new Properties();
		urlUserPassword.getUserPassword().addTo(properties);
		final FBManager manager = new FBManager(GDSType.getType("PURE_JAVA"));
		manager.setServer(HOST);
		manager.setPort(PORT);
		try
		{
			manager.start();
			try
			{
				manager.createDatabase(fdb.getAbsolutePath(), properties.getProperty("user"), properties.getProperty("password"));
			}
			finally
			{
				manager.stop();
			}
			// FBManager creates the database with character set NONE, where column widths count bytes.
			try (Connection connection = DRIVER.connect(getUrl(), properties); Statement statement = connection.createStatement())
			{
				statement.execute("ALTER DATABASE SET DEFAULT CHARACTER SET UTF8");
			}
		}
		catch (Exception e)
		{
			throw new SQLException("Failed to create database " + fdb + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Native auto-commit is off for the connection's whole life: work stays in an explicit
	 * transaction until commit or rollback, as FirebirdExtendedConnection expects.
	 */
	@Override
	protected Connection createNativeConnection(final Timeout timeout, final UserPassword userPassword) throws SQLException
	{
		final Properties properties = new Properties();
		userPassword.addTo(properties);
		properties.setProperty("encoding", "UTF8");
		try (AutoCloseOnFailure<Connection> connection = new AutoCloseOnFailure<>(DRIVER.connect(getUrl(), properties)))
		{
			return connection.markSuccessful(c -> c.setAutoCommit(false));
		}
	}

	/**
	 * Firebird calls the type DOUBLE PRECISION.
	 */
	@Override
	public String toNativeSql(final String sql)
	{
		return DOUBLE.matcher(sql).replaceAll("DOUBLE PRECISION");
	}

	@Override
	protected boolean isUniqueConstraintViolation(final SQLException e)
	{
		return e.getErrorCode() == ISCConstants.isc_unique_key_violation || e.getErrorCode() == ISCConstants.isc_no_dup;
	}

	@Override
	protected boolean isForeignKeyConstraintViolation(final SQLException e)
	{
		return e.getErrorCode() == ISCConstants.isc_foreign_key;
	}

	/**
	 * FirebirdExtendedResultSet.getBlobHandle hands out Firebird blob ids, which
	 * FirebirdExtendedConnection reads back.
	 */
	@Override
	public boolean isBlobHandleSupported()
	{
		return true;
	}

	@Override
	protected FirebirdExtendedConnection createExtendedConnection(final NativeConnection nativeConnection) throws SQLException
	{
		return new FirebirdExtendedConnection(this, nativeConnection, commitLock);
	}

	@Override
	public File getFile()
	{
		return fdb;
	}

	@Override
	public long getSize()
	{
		return fdb.length();
	}

	public static class Builder
	{
		private File fdb = null;
		private int connectionCount = 1;
		private boolean createIfNotExist = false;

		public Builder setFdb(File fdb)
		{
			this.fdb = fdb;
			return this;
		}

		public Builder setConnectionCount(int connectionCount)
		{
			this.connectionCount = connectionCount;
			return this;
		}

		public Builder setCreateIfNotExist(boolean createIfNotExist)
		{
			this.createIfNotExist = createIfNotExist;
			return this;
		}

		public FirebirdExtendedDataSource create() throws SQLException
		{
			ExceptionUtils.illegalStateWhen(fdb == null, "fdb == null");
			return new FirebirdExtendedDataSource(this);
		}
	}
}
