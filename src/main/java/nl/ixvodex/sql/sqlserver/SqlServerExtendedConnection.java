/*
 * Adapts the shared connection class to SQL Server: it creates SqlServerExtendedStatement objects,
 * turns statement-creation errors whose message mentions a transaction rerun or a closed
 * connection object into SQLRecoverableException, and caches the current schema name. A closed
 * connection object is also passed to markDead before the recoverable exception is thrown.
 */
package nl.ixvodex.sql.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;

import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.StatementKey;

public class SqlServerExtendedConnection extends DefaultExtendedConnection {

    /**
     * Filled by getSchema the first time the query returns a non-null name; until then each call
     * queries again.
     */
    private String schema = null;

    SqlServerExtendedConnection(DefaultExtendedDataSource dataSource, NativeConnection nativeConnection) throws SQLException {
        super(dataSource, nativeConnection);
        // The data source keeps connections in auto-commit mode: closeConnection switches it back
        // on before pooling.
        assert nativeConnection.getAutoCommit();
    }

    @Override
    protected SqlServerExtendedStatement createExtendedStatement(DefaultExtendedStatement.NativeStatement nativeStatement) throws SQLException {
        return new SqlServerExtendedStatement(this, nativeStatement);
    }

    @Override
    protected DefaultExtendedStatement.NativeStatement createNativeStatement(StatementKey statementKey) throws SQLException {
        try {
            return super.createNativeStatement(statementKey);
        } catch (SQLException e) {
            String msg = e.getMessage();
            if (msg == null) throw e;
            // The message is matched by substring only; the original exception is kept as the
            // cause.
            if (msg.contains("Rerun the transaction")) throw new SQLRecoverableException(e);
            if (msg.contains("Connection object is closed")) {
                markDead(e);
                throw new SQLRecoverableException(e);
            }
            throw e;
        }
    }

    @Override
    public String getSchema() throws SQLException {
        if (schema != null) return schema;
        // If no row comes back, or SCHEMA_NAME() is null, null is returned and nothing is cached.
        try (Statement st = createStatement(); ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME()")) {
            if (rs.next()) schema = rs.getString(1);
        }
        return schema;
    }
}
