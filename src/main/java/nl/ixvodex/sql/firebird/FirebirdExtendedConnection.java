/*
 * Adapts a pooled Firebird connection with auto-commit off: it discards the pending transaction
 * after another local connection has committed, serializes commits through a shared lock, and
 * streams blobs by id. A blob stream ties together three things: the driver blob, the data
 * source's read monitor and timing log, and the caller's close callback. Ownership of that
 * callback passes to the returned stream only once construction succeeds.
 */
package nl.ixvodex.sql.firebird;

import java.io.InputStream;
import java.sql.SQLException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.firebirdsql.gds.GDSException;
import org.firebirdsql.jdbc.AbstractConnection;
import org.firebirdsql.jdbc.FBBlob;
import org.firebirdsql.jdbc.InternalTransactionCoordinator;

public class FirebirdExtendedConnection extends DefaultExtendedConnection
{
	private static final Logger log = LogManager.getFormatterLogger();

	private final AutoLock commitLock;

	FirebirdExtendedConnection(FirebirdExtendedDataSource extendedDataSource, NativeConnection nativeConnection, AutoLock commitLock) throws SQLException
	{
		super(extendedDataSource, nativeConnection);
		assert !nativeConnection.getAutoCommit();
		// When another local connection has committed, the pending transaction is rolled back and
		// the flag cleared, so this wrapper starts without that earlier transaction.
		if (nativeConnection.isCommitOccurredLocallyOnOtherConnection())
		{
			nativeConnection.getConnection().rollback();
			nativeConnection.setCommitOccurredLocallyOnOtherConnection(false);
		}
		this.commitLock = commitLock;
	}

	@Override
	protected FirebirdExtendedStatement createExtendedStatement(DefaultExtendedStatement.NativeStatement nativeStatement) throws SQLException
	{
		return new FirebirdExtendedStatement(this, nativeStatement);
	}

	@Override
	public BlobInputStream  getBlobInputStream(long blobId, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException
	{
		// If anything before the return throws, onClose runs here; markSuccessful disarms this,
		// leaving the stream's close callback responsible for it.
		try (AutoCloseOnFailure closeOnException = new AutoCloseOnFailure(onClose::run))
		{
			AbstractConnection connection = ObjectUtils.ignoreCloseable((AbstractConnection) getNativeConnection());
			((InternalTransactionCoordinator) connection.getStatementListener()).ensureTransaction();
			// Timing starts before the blob is opened and is logged only when the stream closes,
			// so it covers the whole read.
			ElapsedTime elapsedTime = ElapsedTime.start();
			DefaultExtendedDataSource dataSource = ObjectUtils.ignoreCloseable(getDataSource());
			SpeedMonitor readMonitor = dataSource.getReadMonitor();
			FBBlob fbBlob = new FBBlob(connection.getGDSHelper(), blobId);
			try (AutoCloseOnFailure tryCloseOnException = new AutoCloseOnFailure(fbBlob.getBinaryStream()))
			{
				// Each read sends a heartbeat and records its byte count in the read monitor.
				BlobInputStream blobInputStream = new BlobInputStream((InputStream) tryCloseOnException.get(), fbBlob.length(), bytesRead -> {doHeartbeat(); readMonitor.logBytes(bytesRead); }
						, () -> {
							// On close the blob is released first, then the elapsed time is
							// logged, then the caller's callback runs.
							onClose(fbBlob::close);
							dataSource.logReadFromBlobHandleNanos(elapsedTime);
							onClose(onClose::run);
						},Consumer.none());

				return closeOnException.markSuccessful(tryCloseOnException.markSuccessful(blobInputStream));
			}
		}
		catch (GDSException e)
		{
			// Driver GDSException is rethrown wrapped as SQLException.
			throw new SQLException(e);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		// Not supported
	}

	@Override
	public void close()
	{
		try
		{
			// Rollback happens only if the flag is set and modifiedTables is null; rollback errors
			// are ignored so super.close always runs.
			if (nativeConnection.isCommitOccurredLocallyOnOtherConnection() && modifiedTables == null)
			{
				try
				{
					this.rollback();
				}
				catch (SQLException se)
				{
				}
			}
		}
		finally
		{
			super.close();
		}
	}

	@Override
	public void commit() throws SQLException
	{
		// Commits are serialized through the shared commit lock
		try (AutoLock ignored = commitLock.lock())
		{
			super.commit();
		}
	}
}
