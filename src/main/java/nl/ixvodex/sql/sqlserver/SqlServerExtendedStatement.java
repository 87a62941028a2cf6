/*
 * Turns SQL Server driver failures into the exception types the rest of the pool acts on, around
 * every execute variant and getNativeUnpreparedStatement. Each of these delegates to
 * DefaultExtendedStatement and sorts any SQLException by its message text. A snapshot conflict or
 * a closed connection becomes SQLRecoverableException, and a closed connection is also marked dead
 * on the shared connection. An interrupted thread becomes Interruption. At construction a
 * statement gets its query timeout from the connection's network timeout, its result sets are
 * created as SqlServerExtendedResultSet, and auto-commit is switched off before each execution.
 */
package nl.ixvodex.sql.sqlserver;

import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;

import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectUtils;

public class SqlServerExtendedStatement extends DefaultExtendedStatement {

    SqlServerExtendedStatement(final SqlServerExtendedConnection con, final NativeStatement stmt) throws SQLException {
        super(con, stmt);
        // getNetworkTimeout is in milliseconds and setQueryTimeout takes whole seconds, so integer
        // division truncates: 30000 ms gives 30 s, 1500 ms gives 1 s, and anything under 1000 ms
        // gives 0, which JDBC treats as no limit.
        stmt.nativeStatement.setQueryTimeout(con.getNetworkTimeout() / 1000);
    }

    @Override
    protected SqlServerExtendedResultSet createExtendedResultSet(final ResultSet nativeRs, final DefaultExtendedResultSet.Recycled recycled) {
        // Every result set this statement produces is the SQL Server subclass, built from this
        // statement and the recycled state the superclass supplies.
        return new SqlServerExtendedResultSet(this, nativeRs, recycled);
    }

    @Override
    protected Statement getNativeUnpreparedStatement() throws SQLException {
        try {
            return super.getNativeUnpreparedStatement();
        } catch (final SQLException e) {
            // A null message is rethrown as it is, and testing it first keeps the contains calls
            // below from failing on null. The substring tests then run in order and the first
            // match decides, so a message holding two of them takes the earlier branch.
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                // The driver exception stays as the cause while callers are told the work may be
                // retried; markDead has already recorded the failure on this connection.
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                // Any other message keeps the driver's own SQLException for the caller.
                throw e;
            }
        }
    }

    @Override
    public DefaultExtendedResultSet executeQuery() throws SQLException {
        try {
            return super.executeQuery();
        } catch (final SQLException e) {
            // Only this overload checks for a socket timeout, and it does so before the message
            // tests. The deepest cause from ExceptionUtils.getDeepestCause is examined, so a
            // timeout wrapped in several layers still marks the connection dead and is reported as
            // recoverable, even when the top message is null.
            if (ExceptionUtils.getDeepestCause(e) instanceof SocketTimeoutException) {
                ObjectUtils.ignoreCloseable(super.getConnection()).markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        try {
            // Same message-based mapping as the other variants; a socket timeout here gets no
            // special handling and reaches the caller unchanged unless its message matches one of
            // the tests.
            return super.executeUpdate();
        } catch (final SQLException e) {
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            return super.execute();
        } catch (final SQLException e) {
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        try {
            return super.execute(sql, columnIndexes);
        } catch (final SQLException e) {
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        try {
            return super.execute(sql);
        } catch (final SQLException e) {
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }

    @Override
    public DefaultExtendedResultSet executeQuery(final String sql) throws SQLException {
        try {
            return super.executeQuery(sql);
        } catch (final SQLException e) {
            if (e.getMessage() == null) {
                throw e;
            } else if (e.getMessage().contains("Rerun the transaction")) {
                // Snapshot isolation problem. Retry
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Connection object is closed")) {
                // Connection is dead
                connection.markDead(e);
                throw new SQLRecoverableException(e);
            } else if (e.getMessage().contains("Thread execution interrupted")) {
                // Thread stopped at Java level
                throw new Interruption();
            } else {
                throw e;
            }
        }
    }


    @Override
    protected void beforeExecute() throws SQLException {
        // Auto-commit is turned off before the superclass's pre-execution work runs, so every
        // statement runs inside a transaction that has to be committed or rolled back explicitly.
        connection.setAutoCommit(false);
        super.beforeExecute();
    }
}
