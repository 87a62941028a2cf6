/*
 * PostgreSQL data source that opens driver connections, prepares each session and classifies
 * driver exceptions as recoverable, fatal, authentication or constraint failures. Session setup
 * sets the UTC time zone, an idle-in-transaction timeout and an application name carrying the
 * application, host and OS user. Several settings are applied only after a server version check
 * through DatabaseMetaData. Server activity is read from pg_stat_activity, where the
 * application_name written in init is split back into its three parts. Blobs are streamed in
 * SUBSTR chunks, and parseBlob and consumeBlob close the stream once their callback ends.
 */
package nl.ixvodex.sql.postgresql;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.ExtendedPreparedStatement;
import nl.ixvodex.sql.ExtendedResultSet;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.ServerConnectionInfo;
import nl.ixvodex.sql.ServerConnectionInfos;
import nl.ixvodex.sql.ServerTime;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.sql.TableModificationTimes;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.IORecoverableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.postgresql.Driver;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

public class PostgreSqlExtendedDataSource extends DefaultExtendedDataSource {

    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * A single driver instance serves both the superclass and createNativeConnection.
     */
    public static final Driver DRIVER = new Driver();
    /**
     * PostgreSQL's timestamp range, from year -4713 to 1000 ms before year 294276, narrowed with
     * getCommon to the part it shares with SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD.
     */
    private static final Period SUPPORTED_TIMESTAMP_PERIOD = new Period(
            DateUtils.getTime(-4713, 1, 1), DateUtils.getTime(294276, 1, 1) - 1000L)
            .getCommon(SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD);

    /**
     * Together with hostName, this goes into application_name in init and comes back out in
     * parseServerConnectionInfo.
     */
    private final String osUser;
    private final String hostName;

    public PostgreSqlExtendedDataSource(final UrlUserPassword urlUserPassword, final String applicationName, final String osUser, final String hostName,
            final ServerTime serverTime, final TableModificationTimes tableModificationTimes,
            final BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor,
            final int maxConnections, final boolean allowEventDispatchThreadConnection, final boolean poolChecking,
            final boolean enableMonitor, final ExtendedDataSource origin) throws SQLException {
        // Accents are stripped from the application name before the superclass keeps it, so the
        // name that init writes into application_name is the stripped one.
        super(DRIVER, urlUserPassword, TextUtils.stripAccents(applicationName), sqlPreprocessor, TriFunction.NULL, "PostgreSQL",
                serverTime, tableModificationTimes, maxConnections, allowEventDispatchThreadConnection, poolChecking, origin);
        this.osUser = osUser;
        this.hostName = hostName;
        // hostName and osUser are assigned before initConnections, so they are already set
        // whenever init runs on a new connection and reads them.
        initConnections();
        if (enableMonitor)
            super.startMonitorThread();
        // The data source joins DATA_SOURCES only after connections exist and the monitor (if
        // enabled) has started.
        DATA_SOURCES.add(this);
    }

    @Override
    protected PostgreSqlExtendedConnection createExtendedConnection(final NativeConnection nativeConnection) throws SQLException {
        return new PostgreSqlExtendedConnection(this, nativeConnection);
    }

    @Override
    public String toNativeSql(final String sql) throws Exception {
        return PostgreSqlSqlPreprocessor.INSTANCE.apply(sql);
    }

    @Override
    protected Connection createNativeConnection(final Timeout timeout, final UserPassword userPassword) throws SQLException {
        final Properties info = new Properties();
        // With prepareThreshold 1, the driver switches to server-side prepared statements from the
        // first execution.
        info.setProperty("prepareThreshold", "1");
        info.setProperty("loggerLevel", "OFF"); // turn off the driver's own logging
        userPassword.addTo(info);
        // loginTimeout is in seconds and capped at 10. For example, 4500 ms left gives 4, and
        // 60000 ms gives 10.
        info.setProperty("loginTimeout", Long.toString(Math.min(10, timeout.getTimeLeftMillis() / 1000)));
        // init runs through markSuccessful on the wrapper that holds the new connection, so a
        // failing init does not hand out a half-prepared connection.
        try (AutoCloseOnFailure<Connection> connection = new AutoCloseOnFailure<>(DRIVER.connect(getUrl(), info))) {
            return connection.markSuccessful(this::init);
        }
    }

    private void init(final Connection connection) throws SQLException {
        // The SET statements below rely on a connection that starts in auto-commit mode, so each
        // one takes effect immediately.
        assert connection.getAutoCommit();
        connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
        try (Statement stmt = connection.createStatement()) {
            // Unlike the later settings, a failure here is not caught, so connection setup fails.
            stmt.executeUpdate("SET TIMEZONE TO 'UTC'");

            if (isIdleInTransactionSessionTimeoutSupported(connection)) {
                try {
                    // The value is 300000 ms, which is 5 minutes. This needs 9.6 or later, and a
                    // failure is only logged.
                    stmt.executeUpdate("SET idle_in_transaction_session_timeout = 300000");
                } catch (SQLException e) {
                    log.debug("Failed to set idle_in_transaction_session_timeout for postgresql %s", e);
                }
            }

            // With no application name nothing is sent. The 9.2 check matches
            // getServerConnectionsInfos, the only reader of these parts.
            if (applicationName != null && isNewPgStatActivityTableSupported(connection)) {
                final String idString = applicationName + ";" + hostName + ";" + osUser; // ';' separates the parts, split again in parseServerConnectionInfo
                try {
                    // Single quotes are doubled for the SQL literal; for example, it's becomes
                    // it''s.
                    stmt.executeUpdate(String.format("SET application_name TO '%s'", idString.replace("'", "''")));
                } catch (SQLException e) {
                    log.debug("Failed to set the application name for postgresql %s", e);
                }
            }
        }
    }

    @Override
    protected void beforeCommit(final DefaultExtendedConnection connection) throws SQLException {
        // synchronous_commit exists from 8.3 onward.
        if (isSynchronousCommitParameterSupported(connection.getNativeConnection())) {
            try {
                // SET LOCAL lasts only until the current transaction ends, so the session default
                // is untouched for later transactions.
                connection.execute("SET LOCAL synchronous_commit TO OFF", ps -> {
                });
            } catch (SQLException e) {
                // Recoverable and fatal errors abort the commit. Any other failure is only logged,
                // and the commit goes ahead with synchronous commit left on.
                if (isRecoverableThrowable(e))
                    throw e;
                if (isFatalException(e))
                    throw e;
                log.debug("Failed to switch off synchronous commit for postgresql %s", e);
            }
        }
        // The superclass hook runs after the PostgreSQL setting, inside the same transaction.
        super.beforeCommit(connection);
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return SUPPORTED_TIMESTAMP_PERIOD;
    }

    @Override
    public boolean isBlobInline() {
        return true;
    }

    @Override
    public boolean isBlobSupported() {
        return false;
    }

    @Override
    public String getTypeName() {
        return "PostgreSql";
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        // Returns null rather than an empty result when the server predates the 9.2 layout of
        // pg_stat_activity.
        if (!tryExecute(PostgreSqlExtendedDataSource::isNewPgStatActivityTableSupported)) {
            log.info("Server connection info is not support for postgresql versions before 9.2");
            return null;
        }
        // The server's configured connection limit goes into the result next to the per-connection
        // rows.
        int maxConnections = getInt("SELECT setting FROM pg_settings WHERE name = 'max_connections'");
        // Each row of pg_stat_activity becomes one ServerConnectionInfo. NOW() is taken from the
        // server so that elapsed times share one clock.
        ServerConnectionInfo[] infos = parse("SELECT backend_start, datname, application_name, usename, state, state_change" +
                        "[, waiting][, wait_event_type], query, NOW() AS now_at_server FROM pg_stat_activity",
                res -> res.toArray(ServerConnectionInfo.clasz, Consumer.none(),
                        () -> parseServerConnectionInfo(res)));
        return new ServerConnectionInfos(infos, maxConnections);
    }

    private static ServerConnectionInfo parseServerConnectionInfo(final ExtendedResultSet res) throws SQLException {
        long startTime = res.getTimeStampAsMillis("backend_start");
        String idString = res.getString("application_name");
        String user = res.getString("usename");
        long nowAtServer = res.getTimeStampAsMillis("now_at_server");
        long stateChange = res.getTimeStampAsMillis("state_change");
        String database = res.getString("datname");
        ServerConnectionInfo.State state = getState(res);
        String sql = res.getString("query");

        // Time spent in the current state, measured on the server clock. For example,
        // now_at_server 10:00:05 and state_change 10:00:00 give 5000 ms.
        long elTime = nowAtServer - stateChange;
        // Splits the "application;host;osUser" string written in init. For example, "app;pc1"
        // yields host pc1 and osUser "unknown", and a null name yields "unknown" for all three.
        String[] parts = idString == null ? Clasz.strings.emptyArray() : TextUtils.split(idString, ';');
        String application = parts.length >= 1 ? parts[0] : "unknown";
        String host = parts.length >= 2 ? parts[1] : "unknown";
        String osUser = parts.length >= 3 ? parts[2] : "unknown";

        return new ServerConnectionInfo(startTime, host, database, application, user, osUser, elTime, state, sql);
    }

    private static ServerConnectionInfo.State getState(final ExtendedResultSet res) throws SQLException {
        // The checks go in order. waiting is read with a default of false, so a missing or false
        // value falls through to the state checks.
        if (res.getBoolean("waiting", false))
            return ServerConnectionInfo.State.LOCKED;
        String state = res.getString("state");
        // Any state containing "idle" counts as IDLE, including idle states inside a transaction.
        if (state != null && TextUtils.containsIgnoreCase(state, "idle"))
            return ServerConnectionInfo.State.IDLE;
        String waitEventType = res.getString("wait_event_type");
        // The match is case-insensitive and by substring, so wait event types such as Lock and
        // LWLock both count as LOCKED.
        if (waitEventType != null && TextUtils.containsIgnoreCase(waitEventType, "lock"))
            return ServerConnectionInfo.State.LOCKED;
        return ServerConnectionInfo.State.ACTIVE;
    }

    /**
     * True from 8.3 onward. For example, 8.2 gives false, 8.3 gives true, and any major version of
     * 9 or higher gives true without looking at the minor version.
     */
    private static boolean isSynchronousCommitParameterSupported(final Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        if (metaData.getDatabaseMajorVersion() > 8)
            return true;
        if (metaData.getDatabaseMajorVersion() < 8)
            return false;
        return metaData.getDatabaseMinorVersion() >= 3;
    }

    /**
     * True from 9.2 onward. For example, 9.1 gives false, while 10.0 gives true through the major
     * version alone.
     */
    private static boolean isNewPgStatActivityTableSupported(final Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        if (metaData.getDatabaseMajorVersion() > 9)
            return true;
        if (metaData.getDatabaseMajorVersion() < 9)
            return false;
        return metaData.getDatabaseMinorVersion() >= 2;
    }

    /**
     * True from 9.6 onward, the same pattern as the checks above with a different minor threshold.
     */
    private static boolean isIdleInTransactionSessionTimeoutSupported(final Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        if (metaData.getDatabaseMajorVersion() > 9)
            return true;
        if (metaData.getDatabaseMajorVersion() < 9)
            return false;
        return metaData.getDatabaseMinorVersion() >= 6;
    }

    @Override
    public boolean isRecoverableThrowable(final Throwable e) {
        // The superclass rules are tried first, then an unknown host anywhere at the bottom of the
        // cause chain, then message texts, then the driver's SQL state.
        if (super.isRecoverableThrowable(e))
            return true;
        if (ExceptionUtils.getDeepestCause(e) instanceof UnknownHostException)
            return true;
        // Matches on message text cover server restarts and shutdowns, closed or reset
        // connections, deadlocks and cancelled statements.
        if (ExceptionUtils.messageContainsAnyOf(
                e,
                "the database system is in recovery mode",
                "the database system is shutting down",
                "terminating connection due to administrator",
                "This connection has been closed",
                "The connection attempt failed",
                "terminating connection due to idle-in-transaction timeout",
                "The connection attempt failed",
                "Socket Connection reset",
                "deadlock detected",
                "canceling statement due to user"))
            return true;
        // SQL state codes are read only from the driver's own PSQLException.
        if (!(e instanceof PSQLException))
            return false;
        String sqlState = ((PSQLException) e).getSQLState();
        if (TextUtils.equals(sqlState, PSQLState.CONNECTION_FAILURE.getState()))
            return true;
        if (TextUtils.equals(sqlState, PSQLState.CONNECTION_FAILURE_DURING_TRANSACTION.getState()))
            return true;
        if (TextUtils.equals(sqlState, PSQLState.CONNECTION_UNABLE_TO_CONNECT.getState()))
            return true;
        //noinspection RedundantIfStatement
        if (TextUtils.equals(sqlState, PSQLState.COMMUNICATION_ERROR.getState()))
            return true;
        return false;
    }

    @Override
    protected boolean isFatalException(final Exception e) {
        // Exceptions whose message contains any of these texts count as fatal; beforeCommit
        // rethrows them instead of logging.
        return ExceptionUtils.messageContainsAnyOf(e,
                "password authentication failed",
                "[42703]", // column does not exist
                "password authentication failed",
                "No space left on device");
    }

    @Override
    protected boolean isUniqueConstraintViolation(final SQLException e) {
        return ExceptionUtils.messageContains(e, "violates unique constraint");
    }

    @Override
    protected boolean isForeignKeyConstraintViolation(final SQLException e) {
        return ExceptionUtils.messageContains(e, "violates foreign key constraint");
    }

    /**
     * Uses the same chunked scheme as PostgreSqlExtendedConnection.getBlobInputStream. Here,
     * though, a SQLRecoverableException is not singled out and ends up wrapped in a plain
     * IOException.
     */
    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(
            final String query,
            final Consumer<ExtendedPreparedStatement, E> parameterSetter) throws SQLException, E {
        int selectSep = TextUtils.indexOfIgnoreCase(query, " FROM ", 0);
        if (selectSep == -1 || !TextUtils.startsWithIgnoreCase(query, "SELECT "))
            throw new SQLException(String.format("query SELECT columnName FROM ... expected instead of %s", query));
        String columnName = query.substring("SELECT ".length(), selectSep);
        String tableExpression = query.substring(selectSep);

        // For example, "SELECT data FROM blobs WHERE id = ?" becomes "SELECT LENGTH(data) FROM
        // blobs WHERE id = ?" with the same setter.
        int blobSize = getInt(String.format("SELECT LENGTH(%s) %s", columnName, tableExpression), parameterSetter);

        if (blobSize < 1024 * 1024) {
            return parseSingleRow(query, parameterSetter, res -> res.getBinaryStream(columnName), null);
        }

        // modificationTime is read before streaming starts and serves as the reference for
        // detecting a change.
        long modificationTime = parseSingleRow(String.format("SELECT modificationTime %s", tableExpression), parameterSetter,
                res -> res.getTimeStampAsMillis("modificationTime"), Long.MIN_VALUE);

        return new BlobInputStream(new InputStream() {

            private int pos = 0;

            @Override
            public int read() {
                throw new UnsupportedOperationException("impossible, never called by BlobInputStream");
            }

            @Override
            public int read(final byte[] buffer, final int offset, final int length) throws IOException {
                // Reports end of data once every byte counted by the length query has been handed
                // out.
                if (pos == blobSize) return -1;
                // For example, blobSize 2500000, pos 2097152 and length 1048576 give chunkLength
                // 402848.
                int chunkLength = Math.min(length, blobSize - pos);
                try {
                    // The SUBSTR position and length are written into the SQL, so the caller's
                    // parameters keep their indexes, as in the length query. SUBSTR positions are
                    // 1-based. For example, pos 1048576 reads from byte 1048577.
                    boolean result = parseSingleRow(String.format("SELECT SUBSTR(%s, %d, %d) AS %s %s",
                            columnName, pos + 1, chunkLength, columnName, tableExpression),
                            parameterSetter,
                            res -> {
                                try (BlobInputStream inputStream = res.getBinaryStream(columnName)) {
                                    if (inputStream == null) return false;
                                    IOUtils.readFully(inputStream, buffer, offset, chunkLength);
                                }
                                return true;
                            }, false);
                    // pos advances before the checks below, which lets the error message recover
                    // the chunk start.
                    pos += chunkLength;

                    // Chunks other than the last return at once, without checking
                    // modificationTime.
                    if (result && pos < blobSize) {
                        return chunkLength;
                    }

                    long modificationTimeCurrent = parseSingleRow(String.format("SELECT modificationTime %s", tableExpression),
                            parameterSetter,
                            res -> res.getTimeStampAsMillis("modificationTime"), Long.MIN_VALUE);
                    // A differing modificationTime means the row was updated during the read,
                    // reported as a recoverable error.
                    if (modificationTimeCurrent != modificationTime)
                        throw new IORecoverableException("blob changed while reading");

                    if (result) return chunkLength;
                    // pos - chunkLength + 1 gives the 1-based start of the chunk that returned no
                    // stream.
                    throw new SQLException(String.format("Failed to to read blob chunk from %d", pos - chunkLength + 1));
                } catch (RuntimeException | Error | IORecoverableException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IOException(e);
                }
            }
        }, blobSize, LongConsumer.NULL, nl.ixvodex.util.function.Runnable.none(), Consumer.none(), Math.min(blobSize, 1024 * 1024));
    }

    @Override
    protected boolean isUserPasswordException(final SQLException exception) {
        // SQL state 28000 is the standard code for an invalid authorization specification.
        if (TextUtils.equals(exception.getSQLState(), "28000")) // e.g. The server requested password-based authentication, but no password was provided. or FATAL: no pg_hba.conf entry for host...
            return true;
        if (ExceptionUtils.messageContainsAnyOf(exception,
                "The server requested password-based authentication, but no password was provided",
                "password authentication failed",
                "FATAL: no pg_hba.conf entry"))
            return true;
        String message = exception.getMessage();
        // Matches driver messages of the form "FATAL: role x does not exist".
        return message != null && message.startsWith("FATAL: role ") && message.endsWith("does not exist");
    }

    @Override
    public <T, E1 extends Throwable, E2 extends Throwable> T parseBlob(
            final String query, final Consumer<ExtendedPreparedStatement, E1> parameterSetter,
            final Function<BlobInputStream, T, E2> parser) throws SQLException, E1, E2 {
        // try-with-resources closes the stream whether the parser returns or throws.
        try (BlobInputStream in = getBlobInputStream(query, parameterSetter)) {
            return parser.apply(in);
        }
    }

    @Override
    public <E1 extends Throwable, E2 extends Throwable> void consumeBlob(
            final String query, final Consumer<ExtendedPreparedStatement, E1> parameterSetter,
            final Consumer<BlobInputStream, E2> consumer) throws SQLException, E1, E2 {
        // The stream is closed after the consumer finishes, including when it throws.
        try (BlobInputStream in = getBlobInputStream(query, parameterSetter)) {
            consumer.accept(in);
        }
    }

    @Override
    public long getPasswordExpiryTime() throws SQLException {
        // In PostgreSQL, user is the current role, so this reads the expiry time of the logged-in
        // account. Long.MAX_VALUE is the fallback passed to parseSingleRow.
        return parseSingleRow("SELECT MAX(valuntil) passwordExpiryTime FROM pg_user WHERE usename=user",
                res -> res.getTimeStampAsMillis("passwordExpiryTime"),
                Long.MAX_VALUE);
    }
}
