/*
 * HSQLDB statement that wraps its results in HyperExtendedResultSet and adjusts two parameter
 * setters. A binary stream that already holds its bytes as chunks, directly or inside a
 * BlobInputStream, is copied into a connection BLOB and bound with setBlob; any other stream takes
 * the default binding. A long that fits in an int is bound as an int.
 */
package nl.ixvodex.sql.hsqldb;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.util.io.ChunkedByteArrayInputStream;

public class HyperExtendedStatement extends DefaultExtendedStatement {

  HyperExtendedStatement(HyperExtendedConnection connection, NativeStatement nativeStatement) throws SQLException {
    super(connection, nativeStatement);
  }

  @Override
  protected HyperExtendedResultSet createExtendedResultSet(ResultSet nativeResultSet, DefaultExtendedResultSet.Recycled recycled) {
    return new HyperExtendedResultSet(this, nativeResultSet, recycled);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream inputStream, int length) throws SQLException {
    byte[][] chunks = getChunks(inputStream);
    if (chunks == null) {
      super.setBinaryStream(parameterIndex, inputStream, length);
    } else {
      Blob blob = connection.createBlob();
      // Blob positions are 1-based, and each chunk starts where the previous one ended, so chunks
      // of 3 and 5 bytes are written at positions 1 and 4.
      int pos = 1;
      for (byte[] chunk : chunks) {
        blob.setBytes(pos, chunk);
        pos += chunk.length;
      }
      setBlob(parameterIndex, blob);
    }
  }

  /**
   * Returns null when neither the stream nor the stream a BlobInputStream wraps is chunked, which
   * sends setBinaryStream to the default path.
   */
  private static byte[][] getChunks(InputStream inputStream) {
    if (inputStream instanceof ChunkedByteArrayInputStream)
      return ((ChunkedByteArrayInputStream) inputStream).getChunks();
    if (inputStream instanceof BlobInputStream) {
      InputStream wrappedInputStream = ((BlobInputStream) inputStream).getWrappedInputStream();
      if (wrappedInputStream instanceof ChunkedByteArrayInputStream)
        return ((ChunkedByteArrayInputStream) wrappedInputStream).getChunks();
    }
    return null;
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    // For example, 42 is bound with setInt, while 3000000000 exceeds Integer.MAX_VALUE and keeps
    // setLong.
    if (Integer.MIN_VALUE <= x && x <= Integer.MAX_VALUE)
      super.setInt(parameterIndex, (int) x);
    else
      super.setLong(parameterIndex, x);
  }
}
