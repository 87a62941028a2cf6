/*
 * Oracle statement that wraps results in OracleExtendedResultSet and binds timestamps and large
 * BLOBs in Oracle form. setTimestamp encodes the time through toBytes into an Oracle TIMESTAMP and
 * records its type, length and millis in the native statement's parameter arrays. setBlob stores
 * data over 1024 bytes in temporary BLOBs listed in temporaryBlobs. Each of the four execute
 * methods frees those BLOBs in a finally block, whether the call succeeds or fails. executeUpdate
 * also turns a cancelled call or an unfinished batch into SQLRecoverableException.
 */
package nl.ixvodex.sql.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.SQLUniqueConstraintViolationException;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.TIMESTAMP;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleExtendedStatement extends DefaultExtendedStatement {

  private static final Logger log = LogManager.getFormatterLogger();
  /**
   * Temporary BLOBs created by setBlob for the coming execution; null until the first one, after
   * which cleanUpTemporaryLobs clears the list but keeps it.
   */
  private List<BLOB> temporaryBlobs = null;

  /**
   * Creates and initialises the instance.
   *
   * @param connection Extended connection
   * @param nativeStatement Native statement
   * @throws SQLException On initialisation error
   */
  OracleExtendedStatement(OracleExtendedConnection connection, NativeStatement nativeStatement) throws SQLException {
    super(connection, nativeStatement);
  }

  @Override
  protected OracleExtendedResultSet createExtendedResultSet(
      ResultSet nativeResultSet, DefaultExtendedResultSet.Recycled recycled) {
    return new OracleExtendedResultSet(this, nativeResultSet, recycled);
  }

  @Override
  public void setTimestamp(int parameterIndex, long millis) throws SQLException {
    // Long.MIN_VALUE and Long.MAX_VALUE bind SQL NULL instead of a time.
    if (millis == Long.MIN_VALUE || millis == Long.MAX_VALUE)
      setNull(parameterIndex, Types.TIMESTAMP);
    else {

      Period supportedTimeStampPeriod = ObjectUtils.ignoreCloseable(connection.getDataSource()).getSupportedTimeStampPeriod();
      // Millis outside the data source's supported period fail before the native statement is
      // touched.
      if (!supportedTimeStampPeriod.contains(millis))
        throw new SQLException(millis + " not supported");
      checkClosed();
      try {
        FastGregorianCalendar internalCalendar = connection.getCalendar();
        // The connection's calendar is set to millis and read by toBytes right after, so its
        // fields describe this value.
        internalCalendar.setTimeInMillis(millis);
        OraclePreparedStatement preparedStatement = (OraclePreparedStatement) getNativePreparedStatement();
        byte[] bytes = toBytes(internalCalendar);
        preparedStatement.setTIMESTAMP(parameterIndex, new TIMESTAMP(bytes));
        assert nativeStatement.parameterTypes != null;
        // parameterIndex - 1 turns the 1-based JDBC index into an array index; the stored length
        // is 7 or 11, as produced by toBytes.
        nativeStatement.parameterTypes[parameterIndex - 1] = Types.TIMESTAMP;
        assert nativeStatement.parameterLengths != null;
        nativeStatement.parameterLengths[parameterIndex - 1] = bytes.length;
        assert nativeStatement.parameterLongs != null;
        nativeStatement.parameterLongs[parameterIndex - 1] = millis;
      } catch (Throwable t) {
        // Recoverable and unique-constraint exceptions from rethrow pass through as they are; all
        // others are wrapped with the index, the time in %tc form and the message.
        SQLException e = rethrow(t);
        if (e instanceof SQLRecoverableException) throw e;
        if (e instanceof SQLUniqueConstraintViolationException) throw e;
        throw new SQLException(String.format("Error setting timestamp parameter  %d with %tc %s", parameterIndex, millis, ExceptionUtils.getMessage(t)), t);
      }
    }
  }

  @Override
  public void setBlob(int parameterIndex, byte[] data) throws SQLException {
    // Arrays of up to 1024 bytes, and null, take the default binding; larger arrays go through a
    // server-side temporary BLOB.
    if (data != null && data.length > 1024L) {
      Connection conn = ObjectUtils.ignoreCloseable(connection.getNativeConnection());
      BLOB blob;
      // CREATETEMPORARY returns the new LOB in the out parameter, and the call statement is closed
      // before the BLOB is used.
      try (CallableStatement pstmt = conn.prepareCall("{call DBMS_LOB.CREATETEMPORARY(?, TRUE)}")) {
        pstmt.registerOutParameter(1, Types.BLOB);
        pstmt.execute();
        blob = (BLOB) pstmt.getObject(1);
      }
      if (temporaryBlobs == null) temporaryBlobs = new ArrayList<>(1);
      // The BLOB is listed before its bytes are written, so the next execute call frees it even if
      // putBytes or the binding throws.
      temporaryBlobs.add(blob);
      blob.putBytes(1, data);
      setBlob(parameterIndex, blob);

    } else super.setBlob(parameterIndex, data);
  }

  @Override
  public int executeUpdate() throws SQLException {
    try {
      return super.executeUpdate();
    } catch (SQLRecoverableException e) {
      throw e;
    } catch (SQLException e) {
      if (e.getMessage() == null) throw e;
      // ORA-01013 (user requested cancel) becomes SQLRecoverableException.
      if (e.getMessage().contains("ORA-01013")) throw new SQLRecoverableException(e.getMessage(), e);
      if (e.getMessage().contains("batch must be either executed or cleared")) {
        // For a pending batch, the native batch is cleared and the transaction rolled back; a
        // failure in that cleanup is only logged, and the thrown recoverable exception wraps the
        // original.
        try {
          Statement statement = ObjectUtils.ignoreCloseable(getNativeStatement());
          statement.clearBatch();
          connection.rollback();
        } catch (Exception e1) {
          log.error(e.getMessage(), e1);
        }
        throw new SQLRecoverableException(e);
      }
      throw e;
    } finally {
      cleanUpTemporaryLobs();
    }
  }

  @Override
  public boolean execute() throws SQLException {
    try {
      return super.execute();
    } finally {
      cleanUpTemporaryLobs();
    }
  }

  @Override
  public DefaultExtendedResultSet executeQuery() throws SQLException {
    try {
      return super.executeQuery();
    } finally {
      cleanUpTemporaryLobs();
    }
  }

  @Override
  public int[] executeBatch() throws SQLException {
    try {
      return super.executeBatch();
    } finally {
      cleanUpTemporaryLobs();
    }
  }

  private void cleanUpTemporaryLobs() throws SQLException {
    if (temporaryBlobs != null) {
      int size = temporaryBlobs.size();
      // Each BLOB is freed and the list cleared even when a free fails; the first failure is thrown.
      SQLException failure = null;
      for (int i = 0; i < size; i++) {
        try {
          temporaryBlobs.get(i).freeTemporary();
        } catch (SQLException e) {
          if (failure == null) failure = e; else failure.addSuppressed(e);
        }
      }
      temporaryBlobs.clear();
      if (failure != null) throw failure;
    }
  }

  /* Encodes an Oracle timestamp as a seven or eleven element byte array: century and year with an offset of 100,
  month 1 to 12, day 1 to 31, hour, minute and second with 1 added to their values, and, only when the
  milliseconds are not 0, a big-endian 4 byte nanosecond field at index 7. */

  public static byte[] toBytes(FastGregorianCalendar internalCalendar) {
    int millisecond = internalCalendar.get(Calendar.MILLISECOND);
    // Seven bytes hold whole seconds, and a nonzero millisecond adds the four-byte nanosecond
    // field for a total of 11.
    byte[] bytes = millisecond == 0 ? new byte[7] : new byte[11];
    int oracleYear = TIMESTAMP.getOracleYear(internalCalendar);
    // A getOracleYear value of 1234 gives 12 + 100 = 112 and 34 + 100 = 134.
    bytes[0] = (byte) (oracleYear / 100 + 100);
    bytes[1] = (byte) (oracleYear % 100 + 100);
    bytes[2] = (byte) (internalCalendar.get(Calendar.MONTH) + 1);
    bytes[3] = (byte) internalCalendar.get(Calendar.DAY_OF_MONTH);
    // Calendar month 0 is stored as 1, and hour 23 is stored as 24.
    bytes[4] = (byte) (internalCalendar.get(Calendar.HOUR_OF_DAY) + 1);
    bytes[5] = (byte) (internalCalendar.get(Calendar.MINUTE) + 1);
    bytes[6] = (byte) (internalCalendar.get(Calendar.SECOND) + 1);
    // 250 ms gives 250000000 nanoseconds, written at bytes 7 to 10.
    if(millisecond != 0) BinaryUtils.putInt(bytes, 7, millisecond * 1000000);
    return bytes;
  }

}
