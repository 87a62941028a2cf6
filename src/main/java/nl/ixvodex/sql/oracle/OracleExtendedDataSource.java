/*
 * Oracle data source built on the shared pooled data source. It opens native connections through
 * one static OracleDriver with session labels, timeout and prefetch settings, wraps them in
 * OracleExtendedConnection, and translates SQL with OracleSqlPreprocessor. Oracle error codes and
 * driver messages in the exception text determine whether an exception counts as fatal,
 * recoverable, a constraint violation or a login failure. It also reports server sessions from
 * v$session and v$parameter and the password expiry from User_Users, and it keeps connections
 * alive with a query on DUAL.
 */
package nl.ixvodex.sql.oracle;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.Properties;

import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.ExtendedResultSet;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.ServerConnectionInfo;
import nl.ixvodex.sql.ServerConnectionInfo.State;
import nl.ixvodex.sql.ServerConnectionInfos;
import nl.ixvodex.sql.ServerTime;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.sql.TableModificationTimes;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.driver.OracleConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleExtendedDataSource extends DefaultExtendedDataSource {

  private static final Logger log = LogManager.getFormatterLogger();

  public static final OracleDriver DRIVER = new OracleDriver();
  /**
   * Timestamps run from year -4712 to one second (1000 ms) before year 10000, narrowed to the part
   * shared with the Firebird period, so a value outside either range is rejected when bound.
   */
  private static final Period SUPPORTED_TIMESTAMP_PERIOD =
      new Period(DateUtils.getTime(-4712, 1, 1), DateUtils.getTime(10000, 1, 1) - 1000)
          .getCommon(SqlUtils.FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD);

  private final String osUser;
  private final String hostName;

  public OracleExtendedDataSource(
      UrlUserPassword urlUserPassword,
      String applicationName,
      String osUser,
      String hostName,
      ServerTime serverTime,
      TableModificationTimes tableModificationTimes,
      BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor,
      TriFunction<String, ResultSetMetaData, Integer, Integer, SQLException> resultSetMetaDataType,
      int poolSize,
      boolean allowEventDispatchThreadConnection,
      boolean validateOnReturnToPool,
      boolean startMonitorThread,
      ExtendedDataSource cachedDataSource
  ) throws SQLException {
    super(
        DRIVER,
        urlUserPassword,
        TextUtils.stripAccents(applicationName),
        sqlPreprocessor,
        resultSetMetaDataType,
        "Oracle",
        serverTime,
        tableModificationTimes,
        poolSize,
        allowEventDispatchThreadConnection,
        validateOnReturnToPool,
        cachedDataSource);
    // Both fields are set before initConnections, the next call, and before any call to
    // createNativeConnection, which reads them.
    this.osUser = osUser;
    this.hostName = hostName;
    initConnections();
    if (startMonitorThread) startMonitorThread();
    // The instance is registered in DATA_SOURCES last, once its connections and the optional
    // monitor thread are set up.
    DATA_SOURCES.add(this);
  }

  @Override
  public String toNativeSql(String sql) throws Exception {
    return OracleSqlPreprocessor.INSTANCE.apply(sql);
  }

  @Override
  protected Connection createNativeConnection(Timeout connectionTimeout, UserPassword userPassword) throws SQLException {
    try {
      // osuser has its parentheses removed and is cut to 30 by TextUtils.leftUtf, so "a(b)"
      // becomes "ab".
      Properties properties = new Properties();
      // oracle.jdbc.v$session Properties (see OracleConnection.V$SESSION_PROPERTY_XXX)
      if (osUser != null)
        properties.setProperty("v$session.osuser", TextUtils.leftUtf(osUser.replaceAll("[()]", ""), 30));
      // The machine value comes from SystemUtils.HOST_NAME; hostName only decides whether the
      // property is sent, and the value "unknown" leaves it out.
      if (!"unknown".equals(hostName)) properties.setProperty("v$session.machine", SystemUtils.HOST_NAME);
      if (applicationName != null) properties.setProperty("v$session.program", applicationName);
      // User name / password
      userPassword.addTo(properties);
      // The connect timeout is the time still left on connectionTimeout, in milliseconds, so any
      // time spent before this call shortens it.
      properties.setProperty("oracle.net.CONNECT_TIMEOUT", Long.toString(connectionTimeout.getTimeLeftMillis()));
      properties.setProperty("oracle.jdbc.defaultLobPrefetchSize", Long.toString(0x100000)); // 1 MB
      OracleConnection conn = (OracleConnection) DRIVER.connect(getUrl(), properties);
      assert conn.getAutoCommit();
      // A row prefetch of 1000 lets the driver fetch up to 1000 rows per round trip.
      conn.setDefaultRowPrefetch(1000);
      return conn;
    } catch (SQLException e) {
      // A socket read timeout, an unknown host as the deepest cause, and a reset connection are
      // rethrown as SQLRecoverableException wrapping the original; any other SQLException is
      // rethrown unchanged.
      if (ExceptionUtils.messageContains(e, "Socket read timed out")) throw new SQLRecoverableException(e);
      if (ExceptionUtils.getDeepestCause(e) instanceof UnknownHostException) throw new SQLRecoverableException(e);
      Throwable deepestCause = ExceptionUtils.getDeepestCause(e);
      // java.net.SocketException: Connection reset
      if (deepestCause instanceof SocketException &&
          deepestCause.getMessage() != null &&
          deepestCause.getMessage().contains("Connection reset"))
        throw new SQLRecoverableException(e);
      throw e;
    }
  }

  @Override
  protected OracleExtendedConnection createExtendedConnection(NativeConnection nativeConnection) throws SQLException {
    return new OracleExtendedConnection(this, nativeConnection);
  }

  @Override
  public Period getSupportedTimeStampPeriod() {
    return SUPPORTED_TIMESTAMP_PERIOD;
  }

  @Override
  public String getTypeName() {
    return "Oracle";
  }

  @Override
  public void keepAlive(Connection connection) throws SQLException {
    // keepAlive requires auto-commit; it runs a one-row query on DUAL and reads that row to use
    // the connection.
    assert connection.getAutoCommit();
    try (Statement statement = connection.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT 1 FROM DUAL")) {
      resultSet.next();
    }
  }

  @Override
  public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {

    try {
      // The processes parameter is Oracle's limit on server processes and is passed to
      // ServerConnectionInfos together with the session rows.
      int processLimit = getInt("SELECT value FROM v$parameter WHERE name = 'processes'");

      // Each v$session row becomes one ServerConnectionInfo through parseServerConnectionInfo; a
      // SQLException it throws reaches the catch below through sneakyThrow.
      ServerConnectionInfo[] result = parse(
          "SELECT program, machine, user, osuser, logon_time, wait_time, seconds_in_wait, lockwait, status FROM v$session",
          set -> set.toArray(ServerConnectionInfo.clasz, Consumer.none(), () -> {
            try {
              return parseServerConnectionInfo(set);
            } catch (SQLException e) {
              throw sneakyThrow(e);
            }
          }));

      return new ServerConnectionInfos(result, processLimit);
    } catch (SQLException e) {
      // ORA-00942 (table or view does not exist) is replaced by a message naming the missing grant
      // on v_$parameter for this data source's label or URL.
      if (e.getMessage() != null && e.getMessage().contains("ORA-00942"))
        throw new SQLException("GRANT SELECT ON v_$parameter TO " + urlUserPassword.getLabelOrUrl() + " missing");
      throw e;
    }
  }

  private static ServerConnectionInfo parseServerConnectionInfo(ExtendedResultSet set) throws SQLException {
    long timeStampAsMillis = set.getTimeStampAsMillis("logon_time");
    String program = set.getString("program");
    String machine = set.getString("machine");
    String user = set.getString("user");
    String osUser = set.getString("osUser");
    double waitTime = set.getDouble("wait_time");
    double secondsInWait = set.getDouble("seconds_in_wait");
    // Only a wait_time of 0 yields a wait: a seconds_in_wait of 2.5 gives 2500 ms, and any other
    // wait_time gives 0.
    long waitMillis = (waitTime == 0) ? (long) (secondsInWait * 1000f) : 0;
    State state = getState(set);
    String source = "unknown";
    return new ServerConnectionInfo(timeStampAsMillis, machine, null, program, user, osUser, waitMillis, state, source);
  }

  private static State getState(ExtendedResultSet set) throws SQLException {
    // A non-null lockwait gives LOCKED even when the status is INACTIVE; otherwise INACTIVE maps
    // to IDLE and any other status to ACTIVE.
    if (set.getString("lockwait") != null) return State.LOCKED;
    if (TextUtils.equals(set.getString("status"), "INACTIVE")) return State.IDLE;
    return State.ACTIVE;
  }

  @Override
  protected boolean isFatalException(Exception e) {
    // A message containing any of these codes makes the exception fatal; "ORA-00904 " ends in a
    // space, so it matches only where that code is followed by a space.
    return ExceptionUtils.messageContainsAnyOf(e, new String[]{
        "ORA-01017", // User invalid
        "ORA-01691", // Unable to extend lob segment
        "ORA-01536", // Space quota exceeded for tablespace
        "ORA-28001", // Password expired
        "ORA-01654", // Unable to extend index
        "ORA-00904 ", // Ongeldige kolom
        "ORA-12526",
        "ORA-01092"
    });
  }

  @Override
  protected boolean isRecoverableThrowable(Throwable e) {
    // Beyond the superclass cases, any listed driver message or ORA code counts as recoverable,
    // while "Connection refused" counts only once oneNativeConnectionSuccessfullyCreated is true.
    if (super.isRecoverableThrowable(e)) return true;

    return ExceptionUtils.messageContainsAnyOf(e, new String[]{
            "CryptoAPI failure",
            "Connection reset",
            "Socket read timed out",
            "Operation interrupted",
            "ORA-12528",
            "ORA-01555",
            "ORA-01089",
            "ORA-12505",
            "ORA-01013"
        })
        || ExceptionUtils.messageContains(e, "Connection refused") && oneNativeConnectionSuccessfullyCreated;
  }

  @Override
  protected boolean isUniqueConstraintViolation(SQLException e) {
    return ExceptionUtils.messageContains(e, "ORA-00001");
  }

  @Override
  protected boolean isForeignKeyConstraintViolation(SQLException e) {
    // ORA-02292 is a child row still referencing the key, and ORA-02291 is a parent key that was
    // not found, so both directions of a foreign key violation match.
    return ExceptionUtils.messageContainsAnyOf(e, new String[]{"ORA-02292", "ORA-02291"});
  }

  @Override
  protected boolean isUserPasswordException(SQLException e) {
    return ExceptionUtils.messageContains(e, "ORA-01017");
  }

  @Override
  public long getPasswordExpiryTime() throws SQLException {
    // MAX over the current user's row gives the expiry date, and Long.MAX_VALUE is passed to
    // parseSingleRow as the default.
    return parseSingleRow(
        "SELECT MAX(expiry_date) passwordExpiryTime FROM User_Users WHERE username=user",
        set -> set.getTimeStampAsMillis("passwordExpiryTime"),
        Long.MAX_VALUE);
  }

  // Rethrows a checked exception from a lambda that cannot declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so it does no check at run time and the original checked exception
    // is thrown as it is.
    throw (T) thrown;
  }
}
