/*
 * The constructor drains the source into a list of Object arrays, one per row, and stores each
 * value by SQL type: text as String, booleans as Boolean, every integer type as Long, floating
 * types as Double, NUMERIC and DECIMAL as BigDecimal, date and time types as Timestamp, and binary
 * types as byte[]. Every getter goes through getValue, which checks the cursor and column index,
 * records wasNull and returns the stored object; the typed getters then cast it or convert it
 * through Number. Labels are resolved by a Names index built from the metadata snapshot. Most
 * scrolling, LOB and locator features throw SQLFeatureNotSupportedException, and close only sets
 * the flag that isClosed reports.
 */
package nl.ixvodex.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.LongStream;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Runnable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only result set holding all rows of another result set in memory, with a snapshot of its
 * metadata. The source is read once, forward only, each column with the getter of its SQL type
 * family (getObject only for other types), and is left open. The cursor starts before the first
 * row and moves forward; beforeFirst rewinds it.
 */
public class MemoryResultSet implements ReadOnlyResultSet {
	/**
	 * Used only by error(Throwable).
	 */
	private static final Logger log = LogManager.getFormatterLogger();

	/**
	 * May be null. Also used by toString, so it appears in every SQLException message that
	 * includes this object.
	 */
	private final String resultSetName;
	/**
	 * Taken before any row is read; its column count and types drive both the reading loop and
	 * getValue's index check.
	 */
	private final MemoryResultSetMetaData metaData;
	/**
	 * Label-to-index lookup behind findColumn, built after all rows are read.
	 */
	private final Names names;
	/**
	 * Each array has one slot per column, 0-based, so column n is at index n - 1; a null slot
	 * means SQL NULL.
	 */
	private final List<Object[]> rows = new ArrayList<>();

	/**
	 * 0-based index of the current row: -1 before the first row, rows.size() after the last.
	 */
	private int row = -1;
	/**
	 * Overwritten on every successful getValue, so it reflects the last column read, as JDBC
	 * requires for wasNull.
	 */
	private boolean wasNull = false;
	private boolean closed = false;

	public MemoryResultSet(ResultSet source) throws SQLException {
		// Without a name, toString gives just the class label.
		this(source, null);
	}

	/**
	 * resultSetName names the result set in messages and is the table name of columns whose
	 * source gives none.
	 */
	@SuppressWarnings("unchecked")
	public MemoryResultSet(ResultSet source, String resultSetName) throws SQLException {
		this.resultSetName = resultSetName;
		this.metaData = new MemoryResultSetMetaData(source.getMetaData(), column -> true, resultSetName, TriFunction.NULL);
		int columnCount = metaData.getColumnCount();
		// Reads until the source's next() returns false. The source is not closed here, and its
		// cursor ends after its last row.
		while (source.next()) {
			// A fresh array per row, so stored rows never share storage.
			Object[] values = new Object[columnCount];
			for (int column = 1; column <= columnCount; column++)
				values[column - 1] = readValue(source, column, metaData.getColumnType(column));
			rows.add(values);
		}
		// Built last; toString() already has resultSetName set at this point.
		this.names = new Names(metaData, Clasz.strings.emptyArray(), toString());
	}

	private static Object readValue(ResultSet source, int column, int type) throws SQLException {
		// Text types are tested before the switch, so they are always stored as String, whatever
		// case they might also match below.
		if (SqlUtils.isTextColumn(type))
			return source.getString(column);
		switch (type) {
			case Types.BOOLEAN:
			case Types.BIT: {
				// Primitive getters return false or 0 for NULL, so wasNull is checked right after
				// each read to store null in its place.
				boolean value = source.getBoolean(column);
				return source.wasNull() ? null : value;
			}
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT: {
				// Every integer width is held as Long; the narrower getters narrow through Number.
				// For example, a stored 300 read with getByte gives 44.
				long value = source.getLong(column);
				return source.wasNull() ? null : value;
			}
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE: {
				// REAL and FLOAT are held as Double too, so getFloat narrows from a double.
				double value = source.getDouble(column);
				return source.wasNull() ? null : value;
			}
			case Types.NUMERIC:
			case Types.DECIMAL:
				// getBigDecimal and the object-returning getters give null for NULL themselves, so
				// these branches need no wasNull check.
				return source.getBigDecimal(column);
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// DATE and TIME are widened to Timestamp so that getDate, getTime and getTimestamp
				// can all read the one stored type.
				return source.getTimestamp(column);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return source.getBytes(column);
			default:
				// Any other type is kept as whatever the driver's getObject returns; only
				// getObject and getString read such values without a fixed cast.
				return source.getObject(column);
		}
	}

	/**
	 * Number of rows held.
	 */
	public int size() {
		return rows.size();
	}

	/**
	 * The smallest non-null value of the column as a long, Long.MIN_VALUE if it has none.
	 */
	public long getMinLong(int columnIndex) {
		// Example: stored values 5, null and 2 give 2.
		return getLongs(columnIndex).min().orElse(Long.MIN_VALUE);
	}

	/**
	 * The largest non-null value of the column as a long, Long.MIN_VALUE if it has none.
	 */
	public long getMaxLong(int columnIndex) {
		return getLongs(columnIndex).max().orElse(Long.MIN_VALUE);
	}

	private LongStream getLongs(int columnIndex) {
		// Scans every stored row regardless of cursor position. A non-Number value throws
		// ClassCastException, and longValue truncates floating values, so 2.9 counts as 2.
		return rows.stream().map(row -> (Number) row[columnIndex - 1]).filter(Objects::nonNull).mapToLong(Number::longValue);
	}

	@Override
	public String toString() {
		return resultSetName != null ? "MemoryResultSet " + resultSetName : "MemoryResultSet";
	}

	// Values

	private Object getValue(int columnIndex) throws SQLException {
		// The cursor is checked before the index, so a getter called before next() fails with the
		// no-current-row message whatever index it was given.
		if (row < 0 || row >= rows.size())
			throw new SQLException("No current row in " + this);
		// columnIndex is 1-based as in JDBC; with 3 columns, for example, both 0 and 4 throw.
		if (columnIndex <= 0 || columnIndex > metaData.getColumnCount())
			throw new SQLException("columnIndex <= 0 || columnIndex > " + metaData.getColumnCount() + ", was " + columnIndex);
		Object value = rows.get(row)[columnIndex - 1];
		// wasNull is updated only after both checks pass, so a failed call leaves the earlier
		// value in place.
		wasNull = value == null;
		return value;
	}

	private Number getNumber(int columnIndex) throws SQLException {
		// The cast throws ClassCastException if the column holds a non-Number, such as the String
		// stored for a text column.
		return (Number) getValue(columnIndex);
	}

	@Override
	public boolean wasNull() {
		return wasNull;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		// Works for any stored type through toString; a Timestamp, for example, gives its JDBC
		// escape form.
		return value == null ? null : value.toString();
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		Boolean value = (Boolean) getValue(columnIndex);
		// A null value reads as false; a non-Boolean value throws ClassCastException.
		return value != null && value;
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		// Each plain primitive getter delegates with 0 as the fallback, which matches JDBC's
		// result for NULL.
		return getByte(columnIndex, (byte) 0);
	}

	@Override
	public byte getByte(int columnIndex, byte nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.byteValue();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return getShort(columnIndex, (short) 0);
	}

	@Override
	public short getShort(int columnIndex, short nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.shortValue();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return getInt(columnIndex, 0);
	}

	@Override
	public int getInt(int columnIndex, int nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.intValue();
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return getLong(columnIndex, 0);
	}

	@Override
	public long getLong(int columnIndex, long nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.longValue();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return getFloat(columnIndex, 0);
	}

	@Override
	public float getFloat(int columnIndex, float nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.floatValue();
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return getDouble(columnIndex, 0);
	}

	@Override
	public double getDouble(int columnIndex, double nullValue) throws SQLException {
		Number value = getNumber(columnIndex);
		return value == null ? nullValue : value.doubleValue();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Number value = getNumber(columnIndex);
		// Long and Double values go through their string form, so a Double 0.1 becomes BigDecimal
		// 0.1 and not the exact binary expansion of that double.
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return (byte[]) getValue(columnIndex);
	}

	/**
	 * Dates and times are held as Timestamps.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		// Holds for DATE, TIME and TIMESTAMP columns alike, because readValue stored all three as
		// Timestamp.
		return (Timestamp) getValue(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		// cal is ignored; the stored instant is returned unchanged.
		return getTimestamp(columnIndex);
	}

	@Override
	public long getTimeStampAsMillis(int columnIndex, long nullValue) throws SQLException {
		Timestamp value = getTimestamp(columnIndex);
		return value == null ? nullValue : value.getTime();
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		Timestamp value = getTimestamp(columnIndex);
		// A new Date built from the same millis keeps the time of day; it is not truncated to
		// midnight.
		return value == null ? null : new Date(value.getTime());
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return getDate(columnIndex);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		Timestamp value = getTimestamp(columnIndex);
		// Likewise keeps the date part of the stored instant inside the Time.
		return value == null ? null : new Time(value.getTime());
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return getValue(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// type.cast throws ClassCastException on a mismatch, for example when Integer.class is
		// asked for a stored Long.
		return type.cast(getValue(columnIndex));
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		// Built on getString, so any stored type can be read as characters.
		return value == null ? null : new StringReader(value);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	@Override
	public BlobInputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] value = getBytes(columnIndex);
		// Each call makes a new stream over the held array, so repeated reads of the same column
		// start again at byte 0.
		return value == null ? null : new BlobInputStream(new ByteArrayInputStream(value), value.length, bytes -> { }, Runnable.none(), Consumer.none());
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isBlobHandleSupported() {
		// getBlobHandle always throws here, so callers must check this method first.
		return false;
	}

	@Override
	public long getBlobHandle(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// Columns and metadata

	@Override
	public MemoryResultSetMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Matches labels ignoring case.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return names.find(columnLabel);
	}

	@Override
	public void markColumnUsed(int columnIndex) {
	}

	// Cursor

	@Override
	public boolean next() {
		// Stops incrementing at rows.size(). With 2 rows, row goes -1, 0, 1, 2 and then stays at
		// 2, so further calls keep returning false.
		if (row < rows.size())
			row++;
		return row < rows.size();
	}

	@Override
	public boolean previous() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void beforeFirst() {
		// Only rewind supported; rows are still held, so reading can start again from the first
		// row.
		row = -1;
	}

	@Override
	public void afterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean first() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean last() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getRow() {
		// JDBC row numbers are 1-based, and 0 means there is no current row, as before the first
		// or after the last.
		return row >= 0 && row < rows.size() ? row + 1 : 0;
	}

	@Override
	public boolean isBeforeFirst() {
		// An empty result set reports false here and in the three checks below, as JDBC requires.
		return !rows.isEmpty() && row < 0;
	}

	@Override
	public boolean isAfterLast() {
		return !rows.isEmpty() && row >= rows.size();
	}

	@Override
	public boolean isFirst() {
		return !rows.isEmpty() && row == 0;
	}

	@Override
	public boolean isLast() {
		return !rows.isEmpty() && row == rows.size() - 1;
	}

	@Override
	public void refreshRow() {
	}

	@Override
	public boolean rowUpdated() {
		return false;
	}

	@Override
	public boolean rowInserted() {
		return false;
	}

	@Override
	public boolean rowDeleted() {
		return false;
	}

	// Result set properties

	@Override
	public int getType() {
		// Reported as scroll-insensitive because the rows are a fixed snapshot, though only next
		// and beforeFirst move the cursor.
		return TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() {
		return HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * Fetch direction and size are hints, and all rows are in memory already.
	 */
	@Override
	public void setFetchDirection(int direction) {
	}

	@Override
	public int getFetchDirection() {
		return FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int rows) {
	}

	@Override
	public int getFetchSize() {
		// 0 is the JDBC value meaning no fetch-size hint.
		return 0;
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Not made by a statement.
	 */
	@Override
	public ExtendedStatement getStatement() {
		return null;
	}

	@Override
	public long getBytesRead() {
		// Nothing is read from a source after construction, so there is nothing to count.
		return 0;
	}

	@Override
	public void error(Throwable t) {
		// Only logs; the error is not rethrown and the result set remains usable.
		log.error("Error in %s", this, t);
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; there is no wrapped delegate behind it.
		if (!iface.isInstance(this))
			throw new SQLException(this + " is not a " + iface.getName());
		return iface.cast(this);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
