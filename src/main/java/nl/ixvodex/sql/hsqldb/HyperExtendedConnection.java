/*
 * Pooled HSQLDB connection that creates HyperExtendedStatement wrappers and streams blobs back by
 * the ids its result sets hand out, through the HSQLDB session of its own native connection. A
 * blob read sends a heartbeat and feeds the data source's read monitor as bytes arrive, and logs
 * its elapsed time when the stream is closed.
 */
package nl.ixvodex.sql.hsqldb;

import java.sql.SQLException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.hsqldb.jdbc.JDBCBlobClient;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.types.BlobDataID;

public class HyperExtendedConnection extends DefaultExtendedConnection {

  HyperExtendedConnection(HyperExtendedDataSource dataSource, NativeConnection nativeConnection) throws SQLException {
    super(dataSource, nativeConnection);
  }

  @Override
  protected HyperExtendedStatement createExtendedStatement(DefaultExtendedStatement.NativeStatement nativeStatement) throws SQLException {
    return new HyperExtendedStatement(this, nativeStatement);
  }

  /**
   * Reads the blob whose id HyperExtendedResultSet.getBlobHandle handed out, through this
   * connection's session.
   */
  @Override
  public BlobInputStream getBlobInputStream(long blobId, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
    // Until markSuccessful is reached, a failure below still runs the caller's onClose; after
    // that, closing the returned stream runs it instead.
    try (AutoCloseOnFailure closeOnException = new AutoCloseOnFailure(onClose::run)) {
      // The cast holds because HyperExtendedDataSource opens its native connections with HSQLDB's
      // JDBCDriver.
      JDBCBlobClient blob = new JDBCBlobClient(((JDBCConnection) getNativeConnection()).getSession(), new BlobDataID(blobId));
      // The clock starts before the stream opens, so the logged time spans the whole read up to
      // close.
      ElapsedTime elapsedTime = ElapsedTime.start();
      DefaultExtendedDataSource dataSource = getDataSource();
      SpeedMonitor readMonitor = dataSource.getReadMonitor();
      BlobInputStream blobInputStream = new BlobInputStream(blob.getBinaryStream(), blob.length(), bytesRead -> {doHeartbeat(); readMonitor.logBytes(bytesRead); },
          () -> {
            // The read time is logged first, then the caller's onClose runs.
            dataSource.logReadFromBlobHandleNanos(elapsedTime);
            onClose.run();
          }, Consumer.none());
      return closeOnException.markSuccessful(blobInputStream);
    }
  }
}
