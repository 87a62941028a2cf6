package nl.ixvodex.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Narrows return types to extended types; close() throws no checked exception.
 */
public interface ExtendedStatement extends Statement {

    @Override
    ExtendedResultSet executeQuery(String sql) throws SQLException;

    @Override
    ExtendedConnection getConnection();

    @Override
    void close();
}
