/*
 * Embedded Derby data source that stores its database in one directory and is built through
 * Builder. Loading the class sends Derby's error log to a stream that discards its output and
 * registers the embedded driver with DriverManager. The constructor creates the database or
 * rejects a missing directory, then opens the connections and adds itself to DATA_SOURCES. Native
 * connections are opened through the shared DRIVER, and closing them also shuts the Derby database
 * down. repairCompactAndDefragImp compresses each table in turn and publishes its progress through
 * a volatile field.
 */
package nl.ixvodex.sql.derby;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.sql.TableModificationTimes;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiFunction;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.derby.jdbc.InternalDriver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DerbyExtendedDataSource extends DefaultExtendedDataSource
{
    /**
     * Derby finds this stream through the field name set in the static block below, so it must
     * stay public, static and named DEV_NULL.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static final OutputStream DEV_NULL = new OutputStream()
    {
        @Override
        public void write(int b)
        {
        }
    };

    static
    {
        // The property names this class and field, and it is set before the driver is loaded so
        // that Derby can pick it up when it starts.
        System.setProperty("derby.stream.error.field", DerbyExtendedDataSource.class.getName() + ".DEV_NULL");

        try
        {
            // Any failure here becomes a RuntimeException, so class initialization fails and the
            // data source cannot be used.
            DriverManager.registerDriver((Driver) Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance());
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException | SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static final Driver DRIVER = new EmbeddedDriver();

    /**
     * Connecting with shutdown=true shuts down the named database, and Derby reports a successful
     * shutdown by throwing an SQLException, so that exception is ignored. deregister=false keeps
     * the driver registered for later connections.
     */
    private static synchronized void closeDatabase(String databaseName)
    {
        try
        {
            final Connection connection = DRIVER.connect("jdbc:derby:" + databaseName + ";shutdown=true;deregister=false", new Properties());
            if (connection != null) connection.close();
        }
        catch (SQLException ignore)
        {
        }
    }

    /**
     * Runs from 1 January of year 1 to just before the start of year 10000, narrowed to the part
     * it has in common with the supported Firebird period.
     */
    private static final Period SUPPORTED_TIMESTAMP_PERIOD = new Period(DateUtils.getTime(1, 1, 1), DateUtils.getTime(10000, 1, 1) - 1000L).getCommon(SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD);

    private final File dir;
    /**
     * 1.0 means no compaction is running. The field is volatile so that other threads polling
     * progress see each update.
     */
    private volatile double repairCompactAndDefragProgress = 1.0;

    @Override
    public String toNativeSql(final String sql) throws Exception
    {
        return DerbySqlPreprocessor.INSTANCE.apply(sql);
    }

    @Override
    protected void closeNativeConnections() throws SQLException
    {
        // The base class closes the open connections first, and only then is the database shut
        // down.
        super.closeNativeConnections();
        Properties properties = new Properties();
        urlUserPassword.getUserPassword().addTo(properties);
        // Derby's InternalDriver extracts the database name from the URL and credentials, and that
        // name is what closeDatabase shuts down.
        closeDatabase(InternalDriver.getDatabaseName(getUrl(), properties));
    }

    @Override
    protected Connection createNativeConnection(final Timeout timeout, final UserPassword userPassword) throws SQLException
    {
        try
        {
            Properties properties = new Properties();
            userPassword.addTo(properties);
            final Connection connection = DRIVER.connect(getUrl() + ";territory=en_US", properties);
            // Relies on Derby's default of auto-commit being on for a new connection.
            assert connection.getAutoCommit();
            connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            return connection;
        }
        catch (SQLException e)
        {
            // If the chained cause mentions an incompatible format, that cause is thrown instead
            // of the outer exception; in every other case the original exception is rethrown.
            SQLException nextException = e.getNextException();
            if (nextException != null && nextException.getMessage() != null &&
                    nextException.getMessage().contains("incompatible format"))
                throw nextException;
            throw e;
        }
    }

    @Override
    public void keepAlive(final Connection nativeConnection)
    {
    }

    @Override
    protected DerbyExtendedConnection createExtendedConnection(final NativeConnection connection) throws SQLException
    {
        return new DerbyExtendedConnection(this, connection);
    }

    private DerbyExtendedDataSource(final Builder builder) throws SQLException
    {
        // upgrade=true is part of the base URL, so every connection made from getUrl() includes
        // it.
        super(DRIVER,
                new UrlUserPassword("jdbc:derby:" + builder.dir + ";upgrade=true"),
                "",
                builder.sqlPreprocessor,
                TriFunction.NULL,
                "derby",
                new EmbeddedDatabaseServerTime(),
                builder.tableModificationTimes,
                builder.connectionCount,
                builder.allowEventDispatchThreadConnection,
                false,
                null);
        this.dir = builder.dir;

        // A missing directory means there is no database: it is created only when the builder
        // allows it, and otherwise construction fails.
        if (!dir.exists())
        {
            if (builder.createIfNotExist)
                createDatabase();
            else
                throw new SQLException("Database not exist " + dir);
        }
        // Connections are opened only after the database is known to exist.
        initConnections();
        DATA_SOURCES.add(this);
    }

    private void createDatabase() throws SQLException
    {
        assert !dir.exists();
        // The connection is opened only so that create=true builds the database files, and it is
        // closed at once.
        Connection connection = DRIVER.connect(getUrl() + ";create=true;territory=en_US", new Properties());
        if (connection != null)
            connection.close();
    }

    public File getDir()
    {
        return dir;
    }

    @Override
    public long getSize() throws SQLException
    {
        try
        {
            return FileUtils.size(dir);
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public Period getSupportedTimeStampPeriod()
    {
        return SUPPORTED_TIMESTAMP_PERIOD;
    }

    @Override
    public double getRepairCompactAndDefragProgress()
    {
        return repairCompactAndDefragProgress;
    }

    @Override
    public void repairCompactAndDefragImp() throws Exception
    {
        repairCompactAndDefragProgress = 0;
        try
        {
            final String[] tableNames = SqlUtils.getTableNames(this);
            for (int i = 0; i < tableNames.length; i++)
            {
                // Progress is set before each table is processed, so with 4 tables it reads 0.25
                // while the first is compressed and 1.0 while the last is.
                repairCompactAndDefragProgress = (i + 1) / (double) tableNames.length;
                final String tableName = tableNames[i];
                log.debug("Compact %s", tableName);
                try
                {
                    execute(connection ->
                    {
                        // Auto-commit is turned off so the compress call runs inside one
                        // transaction that the commit below ends.
                        connection.setAutoCommit(false);
                        try (final CallableStatement statement = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)"))
                        {
                            // Only tables in the APP schema are targeted.
                            statement.setString(1, "APP");
                            statement.setString(2, tableName);
                            statement.setShort(3, (short) 0); // Non-sequential compress
                            statement.execute();
                        }
                        connection.commit();
                    });
                }
                catch (SQLException e)
                {
                    // A table that fails to compress is logged and skipped, and the loop moves on
                    // to the next table.
                    log.debug("Failed to compact %s, %s", tableName, e);
                }
            }
        }
        finally
        {
            // Progress returns to 1 even when listing the tables or a compress throws.
            repairCompactAndDefragProgress = 1;
        }
    }

    @Override
    public boolean isEmbedded()
    {
        return true;
    }

    @Override
    public String getTypeName()
    {
        return "Derby";
    }

    @Override
    public File getFile()
    {
        return dir;
    }

    @Override
    public boolean isRecoverableThrowable(final Throwable throwable)
    {
        if (super.isRecoverableThrowable(throwable)) return true;
        // Lock timeouts, deadlocks, a lost connection and a closed result set are also treated as
        // recoverable, matched by their message text.
        if (ExceptionUtils.messageContainsAnyOf(throwable, new String[]{"A lock could not be obtained within the time requested", "A lock could not be obtained due to a deadlock", "No current connection", "ResultSet not open"}))
            return true;
        return false;
    }

    @Override
    protected boolean isUniqueConstraintViolation(SQLException e)
    {
        return ExceptionUtils.messageContains(e, "duplicate key value in a unique or primary key constraint or unique index");
    }

    @Override
    protected boolean isForeignKeyConstraintViolation(SQLException e)
    {
        return ExceptionUtils.messageContains(e, "caused a violation of foreign key constraint");
    }

    @Override
    public boolean isBlobSupported()
    {
        return false;
    }

    /**
     * Defaults are one connection, no creation of a missing database, no table modification times
     * and a preprocessor that passes SQL through unchanged.
     */
    public static class Builder
    {
        private File dir = null;
        private int connectionCount = 1;
        private boolean allowEventDispatchThreadConnection = false;
        private boolean createIfNotExist = false;
        private TableModificationTimes tableModificationTimes = null;
        private BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor = (conn, sql) -> sql;

        public Builder setDir(File dir)
        {
            this.dir = dir;
            return this;
        }

        public Builder setConnectionCount(int connectionCount)
        {
            this.connectionCount = connectionCount;
            return this;
        }

        public Builder setAllowEventDispatchThreadConnection(boolean allowEventDispatchThreadConnection)
        {
            this.allowEventDispatchThreadConnection = allowEventDispatchThreadConnection;
            return this;
        }

        public Builder setCreateIfNotExist(boolean createIfNotExist)
        {
            this.createIfNotExist = createIfNotExist;
            return this;
        }

        public Builder setTableModificationTimes(TableModificationTimes tableModificationTimes)
        {
            this.tableModificationTimes = tableModificationTimes;
            return this;
        }

        public Builder setSqlPreprocessor(BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor)
        {
            Arguments.require.notNull(sqlPreprocessor);
            this.sqlPreprocessor = sqlPreprocessor;
            return this;
        }

        public DerbyExtendedDataSource create() throws SQLException
        {
            // create refuses to build a data source while a security manager is installed or when
            // no directory has been set.
            ExceptionUtils.illegalStateWhen(System.getSecurityManager() != null, "Security manager not allowed when using Derby");
            ExceptionUtils.illegalStateWhen(dir == null, "dir == null");
            return new DerbyExtendedDataSource(this);
        }
    }

    private static final Logger log = LogManager.getFormatterLogger();
}
