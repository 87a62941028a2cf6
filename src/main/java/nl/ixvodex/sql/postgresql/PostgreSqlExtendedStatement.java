/*
 * Wraps each native statement of a PostgreSQL connection; it adds nothing to
 * DefaultExtendedStatement beyond requiring a PostgreSqlExtendedConnection.
 */
package nl.ixvodex.sql.postgresql;

import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedStatement;

/**
 * Statements of a PostgreSqlExtendedConnection.
 */
public class PostgreSqlExtendedStatement extends DefaultExtendedStatement {
    PostgreSqlExtendedStatement(final PostgreSqlExtendedConnection connection, final NativeStatement nativeStatement) throws SQLException {
        super(connection, nativeStatement);
    }
}
