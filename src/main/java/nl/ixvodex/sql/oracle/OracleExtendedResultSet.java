package nl.ixvodex.sql.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Types;
import java.util.Calendar;

import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.util.BinaryUtils;

import oracle.jdbc.OracleResultSet;
import oracle.sql.Datum;

/** Oracle specific extended result set. */
public final class OracleExtendedResultSet extends DefaultExtendedResultSet {

  OracleExtendedResultSet(
      OracleExtendedStatement extendedStatement, ResultSet nativeResultSet, Recycled recycled) {
    super(extendedStatement, nativeResultSet, recycled);
  }

  @Override
  public boolean next() throws SQLException {
    try {
      return super.next();
    } catch (SQLException e) {
      String message = e.getMessage();
      // This localized driver message is turned into SQLRecoverableException so callers may retry.
      // Other errors propagate unchanged.
      if (message != null && message.contains("De ingang is ongeldig")) throw new SQLRecoverableException(e.getMessage(), e);
      throw e;
    }
  }

  /* Decodes the Oracle DATE/TIMESTAMP byte layout: century and year are stored with an offset of 100,
  the month is 1 to 12, the day is 1 to 31, hour, minute and second have 1 added to their values,
  and an optional big-endian 4 byte nanosecond field follows at index 7. */

  @Override
  public long getTimeStampAsMillis(int columnIndex, long defaultMillis) throws SQLException {
    markColumnUsed(columnIndex);
    wasNullValid = true;
    Datum oracleObject = ((OracleResultSet) nativeResultSet).getOracleObject(columnIndex);
    // SQL NULL returns defaultMillis without touching the calendar.
    if (oracleObject == null) return defaultMillis;
    byte[] bytes = oracleObject.getBytes();
    logBytes(bytes.length);
    Calendar calendar = connection.getCalendar();
    // Bytes 120 and 124 give 100 * 20 + 24 = 2024.
    calendar.set(Calendar.YEAR, 100 * ((bytes[0] & 0xFF) - 100) + (bytes[1] & 0xFF) - 100);
    calendar.set(Calendar.MONTH, (bytes[2] & 0xFF) - 1);
    calendar.set(Calendar.DAY_OF_MONTH,  bytes[3] & 0xFF);
    calendar.set(Calendar.HOUR_OF_DAY, (bytes[4] & 0xFF) - 1);
    calendar.set(Calendar.MINUTE, (bytes[5] & 0xFF) - 1);
    calendar.set(Calendar.SECOND, (bytes[6] & 0xFF) - 1);
    // Seven-byte values carry no fraction. Otherwise nanoseconds are read from index 7 and divided
    // by 1,000,000, so 500,000,000 gives 500 ms.
    calendar.set(Calendar.MILLISECOND, (bytes.length == 7 ? 0 : BinaryUtils.getInt(bytes, 7))/1000000);
    return calendar.getTimeInMillis();
  }

    @Override
  public Object getObject(int columnIndex) throws SQLException {
    // TIMESTAMP columns go through getTimestamp rather than the driver's default object.
    if(getMetaData().getColumnType(columnIndex) == Types.TIMESTAMP){
      return getTimestamp(columnIndex);
    }
    return super.getObject(columnIndex);
  }
}
