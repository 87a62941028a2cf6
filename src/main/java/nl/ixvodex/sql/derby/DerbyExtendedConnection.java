/*
 * Derby connection wrapper that hands out DerbyExtendedStatement objects. When a statement is
 * released, it is taken out of the issued set and its native statement is closed, instead of the
 * statement being kept for reuse.
 */
package nl.ixvodex.sql.derby;

import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.NativeConnection;

public class DerbyExtendedConnection extends DefaultExtendedConnection
{
    @Override
    protected DerbyExtendedStatement createExtendedStatement(final DefaultExtendedStatement.NativeStatement statement) throws SQLException
    {
        return new DerbyExtendedStatement(this, statement);
    }

    DerbyExtendedConnection(DerbyExtendedDataSource dataSource, NativeConnection connection) throws SQLException
    {
        super(dataSource, connection);
    }

    @Override
    protected void poolStatement(final DefaultExtendedStatement statement)
    {
        // The issued set is changed only while holding its own lock, and the removal comes before
        // the close, so the statement stops being tracked even if the close fails.
        synchronized (issuedStatements)
        {
            issuedStatements.remove(statement);
        }

        try
        {
            // Errors from closing the native statement are ignored, so releasing a statement never
            // throws.
            statement.nativeStatement.nativeStatement.close();
        }
        catch (SQLException ignore)
        {
        }
    }
}
