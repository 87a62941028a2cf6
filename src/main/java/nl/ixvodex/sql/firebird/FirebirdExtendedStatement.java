package nl.ixvodex.sql.firebird;

import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedStatement;

/**
 * Statements of a FirebirdExtendedConnection.
 */
public class FirebirdExtendedStatement extends DefaultExtendedStatement
{
	FirebirdExtendedStatement(FirebirdExtendedConnection connection, NativeStatement nativeStatement) throws SQLException
	{
		super(connection, nativeStatement);
	}
}
