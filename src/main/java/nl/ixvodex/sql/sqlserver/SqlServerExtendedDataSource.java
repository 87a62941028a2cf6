/*
 * Connects the shared pooled data-source code to SQL Server through the Microsoft JDBC driver. The
 * constructor passes fixed settings to the base class, stores the OS user, host name and
 * row-versioning flag, and only then initializes connections, optionally starts the monitor thread
 * and registers itself in DATA_SOURCES. Native connections are opened by createNativeConnection
 * and prepared by initConnection; closeConnection switches auto-commit back on before the base
 * class closes them, and keepAlive and initConnection assert that state. Further overrides sort
 * SQLExceptions by class, SQL state, error code or message text, and run monitoring queries
 * against system views.
 */
package nl.ixvodex.sql.sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.ExtendedResultSet;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.SQLTimeOutException;
import nl.ixvodex.sql.ServerConnectionInfo;
import nl.ixvodex.sql.ServerConnectionInfos;
import nl.ixvodex.sql.ServerTime;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.sql.TableModificationTimes;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class SqlServerExtendedDataSource extends DefaultExtendedDataSource {

    public static final SQLServerDriver DRIVER = new SQLServerDriver();

    /**
     * Starts at 1 January of year 1 and ends 1000 ms before 1 January 10000; getCommon then
     * combines it with the period constant from SqlUtils, so both bounds can shift inward.
     */
    private static final Period SUPPORTED_TIMESTAMP_PERIOD = new Period(
            DateUtils.getTime(1, 1, 1),
            DateUtils.getTime(10000, 1, 1) - 1000L
    ).getCommon(SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD);

    /**
     * Sent, cut by TextUtils.leftUtf to 30, in front of the application name at login.
     */
    private final String osUser;
    /**
     * Sent as the workstationID connection property.
     */
    private final String hostName;
    /**
     * When true, initConnection refuses connections to a database without read-committed snapshot
     * isolation.
     */
    private final boolean requireRowVersioning;

    public SqlServerExtendedDataSource(UrlUserPassword urlUserPassword,
                                       String applicationName,
                                       String osUser,
                                       String hostName,
                                       ServerTime serverTime,
                                       TableModificationTimes tableModificationTimes,
                                       BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor,
                                       int poolSize,
                                       boolean allowEventDispatchThreadConnection,
                                       boolean validateOnReturnToPool,
                                       boolean startMonitor,
                                       ExtendedDataSource mainDataSource,
                                       boolean requireRowVersioning) throws SQLException {
        // The application name has its accents stripped before the base class stores it;
        // createNativeConnection later reads it back as applicationName.
        super(DRIVER, urlUserPassword, TextUtils.stripAccents(applicationName), sqlPreprocessor, TriFunction.NULL, "SqlServer", serverTime, tableModificationTimes,
                poolSize, allowEventDispatchThreadConnection, validateOnReturnToPool, mainDataSource);
        // Null checks can only follow the super call, so a null here fails after the base class is
        // built but before any connection is opened.
        Arguments.require.notNull(osUser).notNull(hostName);
        this.osUser = osUser;
        this.hostName = hostName;
        this.requireRowVersioning = requireRowVersioning;
        // createNativeConnection and initConnection read osUser, hostName and
        // requireRowVersioning, so these are assigned before initConnections is called.
        initConnections();
        if (startMonitor) super.startMonitorThread();
        // Registration comes last, so a constructor that throws earlier leaves nothing in
        // DATA_SOURCES.
        DATA_SOURCES.add(this);
    }

    @Override
    public String toNativeSql(String sql) throws Exception {
        // All SQL translation is delegated to the SqlServerSqlPreprocessor singleton.
        return SqlServerSqlPreprocessor.INSTANCE.apply(sql);
    }

    @Override
    protected SqlServerExtendedConnection createExtendedConnection(NativeConnection nativeConnection) throws SQLException {
        return new SqlServerExtendedConnection(this, nativeConnection);
    }


    @Override
    protected void closeConnection(DefaultExtendedConnection connection) {
        // Restoring auto-commit keeps the assertions in the connection constructor, keepAlive and
        // initConnection true for reused connections.
        try {
            connection.setAutoCommit(true);
        } catch(SQLException e) {
            // If auto-commit cannot be restored the connection is marked dead; the finally block
            // still hands it to the base class.
            connection.markDead(e);
        } finally {
            super.closeConnection(connection);
        }
    }

    @Override
    public void keepAlive(Connection connection) throws SQLException {
        assert connection.getAutoCommit();
        // A trivial query whose single row is read, so a round trip to the server actually
        // happens.
        try (Statement statement = connection.createStatement(); ResultSet keepAliveResultSet = statement.executeQuery("SELECT 1")) {
            keepAliveResultSet.next();
        }
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return SUPPORTED_TIMESTAMP_PERIOD;
    }

    @Override
    public String getTypeName() {
        return "SQL Server";
    }

    @Override
    protected Connection createNativeConnection(Timeout timeout, UserPassword userPassword) throws SQLException {
        Properties properties = new Properties();
        // Integer division truncates the remaining time to whole seconds: 2500 ms left gives "2",
        // and anything under 1000 ms gives "0".
        properties.setProperty("loginTimeout", Long.toString(timeout.getTimeLeftMillis() / 1000L));
        properties.setProperty("workstationID", hostName);
        // For example, an OS user longer than the limit is cut by leftUtf, followed by a slash and
        // the accent-stripped application name.
        properties.setProperty("applicationName", TextUtils.leftUtf(osUser, 30) + "/" + applicationName);
        userPassword.addTo(properties);
        String newUrl = getUrl();
        // The option is appended only when the URL does not already mention it in any form, so a
        // value given in the URL stays in force.
        if (!newUrl.contains("sendStringParametersAsUnicode")) {
            newUrl += ";sendStringParametersAsUnicode=false";
        }

        // The new connection is returned through markSuccessful only after initConnection has run
        // on it; if initConnection throws, the wrapper is left unmarked and the exception
        // propagates.
        try (AutoCloseOnFailure closeConnectionOnFailure = new AutoCloseOnFailure(driverInstance.connect(newUrl, properties))) {
            return closeConnectionOnFailure.markSuccessful(c -> initConnection(c));
        }
    }

    private void initConnection(Connection connection) throws SQLException {
        assert connection.getAutoCommit();
        try (Statement st = connection.createStatement()) {
            // The session language is set on every new connection, before the one-time check below
            // can return early.
            st.execute("SET LANGUAGE us_english");
            // oneNativeConnectionSuccessfullyCreated comes from the base class; once it is set,
            // later connections skip the row-versioning check.
            if (oneNativeConnectionSuccessfullyCreated) return; // check row versioning only once


            if (requireRowVersioning && !isRowVersioningSwitchedOn(st)) {

                // Without a databaseName part in the URL, the error reports which database and
                // schema the login actually reached, since the check may have run against the
                // wrong database.
                if (!urlUserPassword.getUrl().contains(";databaseName=")) {
                    try (ResultSet resultSet = st.executeQuery("select db_name(), schema_name()")) {
                        resultSet.next();
                        String dbName = resultSet.getString(1);
                        String schemaName = resultSet.getString(2);
                        throw new SQLException(String.format("Please double-check the database url. No ;databaseName= detected in the database %s schema %s, if the database url is set using bash export please use surrounding quotes",
                                dbName, schemaName));
                    }
                }
                // Throwing here makes createNativeConnection fail, so no connection is handed out
                // while the setting is off.
                throw new SQLException("Row versioning should be switched on for SQL Server");
            }
        }
    }

    private static boolean isRowVersioningSwitchedOn(Statement st) {
        // Reads the read-committed snapshot flag of the current database from sys.databases.
        try (ResultSet rs = st.executeQuery("SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name= db_name()")) {
            rs.next();
            return rs.getBoolean(1);
        } catch (SQLException e) {
            // Any SQLException, including one from reading a missing row, counts as switched on,
            // so a login that may not read sys.databases can still connect.
            return true; // assume switched on when it cannot be checked
        }
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        try {
            // The configured maximum comes first; a failure here is caught below like any other.
            int maxConnections = getInt("SELECT @@MAX_CONNECTIONS");
            // When nt_domain and nt_user_name are both empty the concatenation is just a
            // backslash, which NULLIF turns into NULL and parseServerConnectionInfo into
            // "unknown".
            String statement = "SELECT NULLIF(nt_domain + '\\' + nt_user_name, '\\') AS osUsername, program_name, host_name, login_time, login_name, status FROM sys.dm_exec_sessions";

            // One ServerConnectionInfo is built for each session row through
            // parseServerConnectionInfo.
            ServerConnectionInfo[] connections = parse(statement, (ExtendedResultSet rs) ->
                    rs.toArray(
                            ServerConnectionInfo.clasz,
                            Consumer.none(),
                            () -> {
                                try {
                                    return parseServerConnectionInfo(rs);
                                } catch (SQLException e) {
                                    // The SQLException is thrown unchecked out of the supplier;
                                    // because catch clauses test the runtime type, it still
                                    // reaches the catch below.
                                    throw sneakyThrow(e);
                                }
                            }
                    ));
            return new ServerConnectionInfos(connections, maxConnections);
        } catch (SQLException e) {
            // Every SQLException from this method is rewrapped with the permission hint; the
            // original message is appended and the exception kept as the cause.
            throw new SQLException(
                    "Missing permissions to view server state. It is recommended that DBAs execute GRANT VIEW SERVER STATE to <fews_database_owner> so that Delft-FEWS can monitor its own connections. " + e.getMessage(),
                    e);
        }
    }

    @Override
    protected boolean isAutoGeneratedIndex(String name) {
        // Only length decides: a 32-character name counts as generated, a 31-character one does
        // not.
        return name.length() > 31; // Assume that explicitly added index names are shorter than automatically generated index names
    }

    /**
     * Converts one row of sys.dm_exec_sessions; missing program name, host name or OS user become
     * "unknown", and present values are trimmed.
     */
    private static ServerConnectionInfo parseServerConnectionInfo(ExtendedResultSet rs) throws SQLException {
        String programName = rs.getString("program_name");
        if (programName == null) programName = "unknown";
        else programName = programName.trim();

        String clientHostName = rs.getString("host_name");
        if (clientHostName == null) clientHostName = "unknown";
        else clientHostName = clientHostName.trim();

        long loginTime = rs.getTimeStampAsMillis("login_time");
        String user = rs.getString("login_name").trim();
        String osUsername = rs.getString("osUsername");
        if (osUsername == null) osUsername = "unknown";
        else osUsername = osUsername.trim();
        // The query reads no wait time or activity, so these stay at 0 and empty; the third
        // constructor argument is null for the same reason.
        long currentWaitMillis = 0;
        // Only a status equal to "Running", ignoring case, is ACTIVE; any other value, null
        // included, is IDLE.
        ServerConnectionInfo.State state = "Running".equalsIgnoreCase(rs.getString("status")) ? ServerConnectionInfo.State.ACTIVE : ServerConnectionInfo.State.IDLE;
        String activity = "";

        return new ServerConnectionInfo(loginTime, clientHostName, null, programName, user, osUsername, currentWaitMillis, state, activity);
    }

    @Override
    public boolean isRecoverableThrowable(Throwable t) {
        // The base class decides first; the SQL Server checks below can only add cases, never
        // remove one.
        if (super.isRecoverableThrowable(t)) return true;

        // Class checks use only the innermost cause, so a timeout or socket error wrapped in any
        // number of exceptions still counts.
        Throwable deepestCause = ExceptionUtils.getDeepestCause(t);
        if (deepestCause instanceof SQLTimeOutException) return true;
        if (deepestCause instanceof SocketTimeoutException) return true;
        if (deepestCause instanceof SocketException) return true;
        if (deepestCause instanceof UnknownHostException) return true;

        // A read-only database counts as recoverable only after a native connection has been
        // created once; during the first connection attempt it is not.
        if (oneNativeConnectionSuccessfullyCreated &&
                ExceptionUtils.messageContainsAnyOf(t, new String[]{
                        "because the database is read-only"})) {
            return true;
        }
        // SQLSTATE 08S01 is the standard communication link failure code.
        if (deepestCause instanceof SQLException && "08S01".equals(((SQLException) deepestCause).getSQLState())) return true;
        // Any one substring found in the exception message is enough.
        return ExceptionUtils.messageContainsAnyOf(t, new String[]{
                "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication.",
                "SHUTDOWN is in progress",
                "Retry the transaction",
                "Connection reset",
                "Read/Write error Socket closed",
                "The connection is closed",
                "Sqlserver Database 'replicatedmaster' cannot be opened.",
                "La conexi" + (char) 239 + (char) 191 + (char) 189 + "n est" + (char) 239 + (char) 191 + (char) 189 + " cerrada",
                "Se cerr" + (char) 195 + (char) 179 + " la conexi" + (char) 195 + (char) 179 + "n",
                "Die Verbindung wurde geschlossen",
                "The connection has been closed",
                "Connection object is closed",
                "Server is in script upgrade mode. Only administrator can connect at this time",
                "The driver could not establish a secure connection to SQL Server by using Secure Sockets Layer (SSL) encryption",
                "the database replica is in the PRIMARY or SECONDARY role. Try the operation again later"});
    }

    @Override
    protected boolean isUniqueConstraintViolation(SQLException e) {
        // Any one of these substrings marks a unique or primary key violation.
        return ExceptionUtils.messageContainsAnyOf(e, new String[]{
                "Violation of PRIMARY KEY constraint",
                "Infracci" + (char) 195 + (char) 179 + "n de la restricci" + (char) 195 + (char) 179 + "n PRIMARY KEY",
                "UNIQUE KEY",
                "Violation of UNIQUE"});
    }

    @Override
    protected boolean isForeignKeyConstraintViolation(SQLException e) {
        return ExceptionUtils.messageContains(e, "conflicted with the FOREIGN KEY constraint");
    }

    @Override
    protected boolean isFatalException(Exception e) {
        Throwable deepestCause = ExceptionUtils.getDeepestCause(e);
        // Error code 9002 is read only from the innermost cause; the message checks below use the
        // whole exception.
        if (deepestCause instanceof SQLException && ((SQLException)deepestCause).getErrorCode() == 9002) { // transaction log full
            return true;
        }
        // Any one substring found in the message makes the exception fatal.
        return ExceptionUtils.messageContainsAnyOf(e, new String[]{
                "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication.",
                "Login failed",
                "Invalid column name",
                "Could not allocate space for object"});
    }

    @Override
    protected boolean isUserPasswordException(SQLException e) {
        // Only this message prefix marks a bad user or password.
        return ExceptionUtils.messageContains(e, "Login failed for user");
    }

    @Override
    public boolean isBlobSupported() {
        // Binary data is read as streams instead; see SqlServerExtendedResultSet.getBinaryStream.
        return false;
    }

    @Override
    public long getPasswordExpiryTime() throws SQLException {
        // Expiry is computed as the current UTC time plus DaysUntilExpiration, e.g. 10 days left
        // gives now plus 10 days; when expiration is not checked the CASE yields NULL, and
        // Long.MAX_VALUE is passed to parseSingleRow as the fallback.
        return parseSingleRow(
                "SELECT MAX(CASE WHEN is_expiration_checked = 0 OR LOGINPROPERTY(name, 'DaysUntilExpiration') IS NULL " +
                        "THEN NULL " +
                        "ELSE DATEADD(DAY, CAST (LOGINPROPERTY(name, 'DaysUntilExpiration') AS INTEGER), GETUTCDATE()) " +
                        "END) passwordExpiryTime " +
                        "FROM sys.sql_logins " +
                        "WHERE name=SUSER_NAME()", (ExtendedResultSet rs) -> rs.getTimeStampAsMillis("passwordExpiryTime"), Long.MAX_VALUE);
    }

    // rethrows a checked exception from a lambda that cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception needs no
        // declaration; the method never returns, and its return type only lets callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
