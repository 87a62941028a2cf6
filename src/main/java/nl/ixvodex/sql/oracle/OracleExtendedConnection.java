/*
 * Oracle connection whose statement factory sets a query timeout on each native statement before
 * wrapping it in an OracleExtendedStatement. The timeout is 5 seconds when the call runs on the
 * event dispatch thread, and 0 otherwise, which JDBC treats as no limit.
 */
package nl.ixvodex.sql.oracle;

import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.ThreadUtils;

public class OracleExtendedConnection extends DefaultExtendedConnection {

  /**
   * Construct instance.
   *
   * @param dataSource DefaultExtendedDataSource instance
   */
  OracleExtendedConnection(DefaultExtendedDataSource dataSource, NativeConnection nativeConnection) throws SQLException {
    super(dataSource, nativeConnection);
  }

  @Override
  protected OracleExtendedStatement createExtendedStatement(DefaultExtendedStatement.NativeStatement nativeStatement) throws SQLException {
    nativeStatement.nativeStatement.setQueryTimeout(ThreadUtils.isEventDispatchThread() ? 5 : 0);
    return new OracleExtendedStatement(this, nativeStatement);
  }
}
