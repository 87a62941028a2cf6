/*
 * Customizes the default extended statement for vjdbc: it wraps result sets in vjdbc result sets,
 * passes timestamps on as plain copies, reads binary streams fully into byte arrays, and turns
 * auto-commit off before each execution.
 */
package nl.ixvodex.sql.vjdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.util.IOUtils;

public class VjdbcExtendedStatement extends DefaultExtendedStatement {
    VjdbcExtendedStatement(VjdbcExtendedConnection connection, NativeStatement statement) throws SQLException {
        super(connection, statement);
    }

	@Override
    protected VjdbcExtendedResultSet createExtendedResultSet(ResultSet rs, DefaultExtendedResultSet.Recycled recycled) {
        return new VjdbcExtendedResultSet(this, rs, recycled);
    }

    @Override
    protected void setNativeTimestamp(int parameterIndex, Timestamp timestamp) throws SQLException {
        // pass on a plain Timestamp copy instead of the given instance
        // The copy keeps only millisecond precision, so any sub-millisecond nanos are dropped.
        super.setNativeTimestamp(parameterIndex, new Timestamp(timestamp.getTime()));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            // The whole stream is read into memory and bound as bytes, while a null stream binds
            // null.
            setBytes(parameterIndex, x == null ? null : IOUtils.readBytes(x));
        } catch (IOException e) {
            // The IOException is rethrown as an SQLException with its message and cause kept.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    protected void beforeExecute() throws SQLException {
        // Auto-commit is switched off before the superclass's own pre-execution steps run.
        connection.setAutoCommit(false);
        super.beforeExecute();
    }
}
