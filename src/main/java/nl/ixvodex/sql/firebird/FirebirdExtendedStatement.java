/*
 * Wraps each native statement of a Firebird connection so that its result sets come back as
 * FirebirdExtendedResultSet, whose getBlobHandle yields Firebird blob ids.
 */
package nl.ixvodex.sql.firebird;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedResultSet;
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

	@Override
	protected FirebirdExtendedResultSet createExtendedResultSet(ResultSet nativeResultSet, DefaultExtendedResultSet.Recycled recycled)
	{
		// Passing this statement ties each result set to the statement that produced it.
		return new FirebirdExtendedResultSet(this, nativeResultSet, recycled);
	}
}
