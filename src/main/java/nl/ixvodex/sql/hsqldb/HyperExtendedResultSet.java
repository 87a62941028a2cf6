/*
 * HSQLDB result set that adds a BLOB handle lookup: getBlobHandle marks the column used, then
 * returns the id of the BLOB behind the driver's client object, or -1 when the column is SQL NULL.
 */
package nl.ixvodex.sql.hsqldb;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.DefaultExtendedResultSet;

import org.hsqldb.jdbc.JDBCBlobClient;

class HyperExtendedResultSet extends DefaultExtendedResultSet {

  HyperExtendedResultSet(HyperExtendedStatement statement, ResultSet nativeResultSet, Recycled recycled) {
    super(statement, nativeResultSet, recycled);
  }

  @Override
  public long getBlobHandle(int columnIndex) throws SQLException {
    markColumnUsed(columnIndex);
    JDBCBlobClient blob = (JDBCBlobClient) nativeResultSet.getBlob(columnIndex);
    return blob == null ? -1 : blob.getBlob().getId();
  }
}
