package nl.ixvodex.sql.firebird;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedResultSet;

import org.firebirdsql.jdbc.FBBlob;

/**
 * Result sets of a FirebirdExtendedStatement: blob handles are Firebird blob ids, which
 * FirebirdExtendedConnection reads back.
 */
class FirebirdExtendedResultSet extends DefaultExtendedResultSet
{
	FirebirdExtendedResultSet(FirebirdExtendedStatement statement, ResultSet nativeResultSet, Recycled recycled)
	{
		super(statement, nativeResultSet, recycled);
	}

	@Override
	public long getBlobHandle(int columnIndex) throws SQLException
	{
		markColumnUsed(columnIndex);
		FBBlob blob = (FBBlob) nativeResultSet.getBlob(columnIndex);
		// A null blob yields -1, as on HSQLDB.
		return blob == null ? -1 : blob.getBlobId();
	}
}
