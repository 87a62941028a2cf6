package nl.ixvodex.sql.hsqldb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * In-memory HSQLDB database, one of its own per data source. It is shut down when the data source
 * closes, which frees its memory.
 */
public final class HyperExtendedDataSource extends DefaultExtendedDataSource {

  private static final Driver DRIVER = new JDBCDriver();
  /**
   * Numbers the in-memory databases of this JVM, so each data source gets a name of its own.
   */
  private static final AtomicInteger DATABASE_COUNTER = new AtomicInteger();

  private HyperExtendedDataSource(Builder builder) throws SQLException {
    // ifexists=true makes HSQLDB refuse to create the database when that is not allowed.
    super(DRIVER,
        UrlUserPassword.create("jdbc:hsqldb:mem:hyper" + DATABASE_COUNTER.incrementAndGet() + (builder.createIfNotExist ? "" : ";ifexists=true"), "SA", ""),
        "",
        (conn, sql) -> sql,
        TriFunction.NULL,
        "HSQLDB",
        new EmbeddedDatabaseServerTime(),
        null,
        builder.connectionCount,
        false,
        false,
        null);
    initConnections();
    // Registered only after the connections have opened.
    DATA_SOURCES.add(this);
  }

  @Override
  protected Connection createNativeConnection(Timeout timeout, UserPassword userPassword) throws SQLException {
    Properties properties = new Properties();
    userPassword.addTo(properties);
    Connection connection = DRIVER.connect(getUrl(), properties);
    // The pool relies on new connections starting in auto-commit. Cursors are closed at commit.
    assert connection.getAutoCommit();
    connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
    return connection;
  }

  @Override
  protected HyperExtendedConnection createExtendedConnection(NativeConnection nativeConnection) throws SQLException {
    return new HyperExtendedConnection(this, nativeConnection);
  }

  /**
   * Once the pooled connections are closed, the database itself is shut down, which drops it from
   * memory.
   */
  @Override
  protected void closeNativeConnections() throws SQLException {
    super.closeNativeConnections();
    Properties properties = new Properties();
    urlUserPassword.getUserPassword().addTo(properties);
    try (Connection connection = DRIVER.connect(getUrl() + ";ifexists=true", properties);
         Statement statement = connection.createStatement()) {
      statement.execute("SHUTDOWN");
    }
  }

  @Override
  public boolean isEmbedded() {
    return true;
  }

  /**
   * HyperExtendedResultSet.getBlobHandle hands out HSQLDB blob ids, which
   * HyperExtendedConnection reads back.
   */
  @Override
  public boolean isBlobHandleSupported() {
    return true;
  }

  public static class Builder {
    private int connectionCount = 1;
    private boolean createIfNotExist = false;

    public Builder setConnectionCount(int connectionCount) {
      this.connectionCount = connectionCount;
      return this;
    }

    public Builder setCreateIfNotExist(boolean createIfNotExist) {
      this.createIfNotExist = createIfNotExist;
      return this;
    }

    public HyperExtendedDataSource create() throws SQLException {
      return new HyperExtendedDataSource(this);
    }
  }
}
