/*
 * Derby statement wrapper that creates DerbyExtendedResultSet objects. On close, it also closes
 * the underlying native statement after the base close.
 */
package nl.ixvodex.sql.derby;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.sql.DefaultExtendedStatement;

public class DerbyExtendedStatement extends DefaultExtendedStatement
{
    DerbyExtendedStatement(DerbyExtendedConnection connection, NativeStatement nativeStatement) throws SQLException
    {
        super(connection, nativeStatement);
    }

    @Override
    protected DerbyExtendedResultSet createExtendedResultSet(ResultSet nativeResultSet, DefaultExtendedResultSet.Recycled recycled) throws SQLException
    {
        return new DerbyExtendedResultSet(this, nativeResultSet, recycled);
    }

    @Override
    public void close()
    {
        try
        {
            super.close();
        }
        finally
        {
            // The native close sits in finally so that it happens even when the base close throws,
            // and its SQLException is ignored.
            try
            {
                nativeStatement.nativeStatement.close();
            }
            catch (SQLException ignore)
            {
            }
        }
    }
}
