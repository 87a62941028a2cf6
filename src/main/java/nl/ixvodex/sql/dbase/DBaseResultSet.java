/*
 * Exposes the records of a dBase file, read through DBaseFileReader, as a forward-only, read-only
 * JDBC result set. next advances the reader and keeps a 1-based row counter. The typed getters
 * turn the 1-based JDBC column index into the reader's 0-based column, read the value, and record
 * in wasNull whether it was missing. Missing values are recognised by sentinels: Long.MIN_VALUE or
 * Integer.MIN_VALUE, passed to the reader as its default, or NaN for floats and doubles. Column
 * labels resolve through a Names built from this set's own metadata, and most other JDBC features
 * throw SQLFeatureNotSupportedException.
 */
package nl.ixvodex.sql.dbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.ExtendedStatement;
import nl.ixvodex.sql.Names;
import nl.ixvodex.sql.ReadOnlyResultSet;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseFileReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sql result set implementation on top of dBase DBaseFileReader. It uses the dbf file as the source for record data.
 */
public class DBaseResultSet implements ReadOnlyResultSet {

    // Constants ----------------------------------------------------------------------------------

    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * Cap on logged errors; once errorCount passes it, error stops logging.
     */
    private static final int MAX_ERROR_LOGS = 10;

    //
    // Fields
    //

    private final DBaseFileReader fileReader;

    private boolean closed = false;
    /**
     * Set by every getter that records wasNull and cleared by next, getRow and getType, so wasNull
     * is accepted only right after a value getter. It starts true, so a wasNull call before any
     * other call returns false.
     */
    private boolean wasNullValid = true;
    private boolean wasNull = false;
    /**
     * Resolves column labels for findColumn; built once in the constructor.
     */
    private final Names names;
    /**
     * The 1-based number of the current record, 0 before the first and after the last.
     */
    private int row = 0;

    /**
     * Number of errors logged so far by error; it never decreases.
     */
    private int errorCount = 0;

    public DBaseResultSet(final DBaseFileReader fileReader) throws SQLException {
        this.fileReader = fileReader;
        // getMetaData runs before names is assigned, which works because it only needs fileReader,
        // already set on the line above.
        names = new Names(getMetaData(), Clasz.strings.emptyArray(), "SELECT * FROM " + fileReader.getVirtualFileName());
    }

    //
    // java.sql.ResultSet
    //

    @Override
    public boolean wasNull() throws SQLException {
        // Reading wasNull after a navigation call such as next, with no getter in between, is
        // rejected instead of returning a stale flag.
        if (!wasNullValid) {
            throw new SQLException("Call resultSet.get.. before calling resultSet.wasNull()");
        }
        return wasNull;
    }

    @Override
    public void close() {
        // Marks the set closed before closing the reader, so isClosed reports true from here on.
        closed = true;
        fileReader.close();
    }

    @Override
    public boolean last() throws SQLFeatureNotSupportedException {
        // Jumping to the last record is not possible on this forward-only reader.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getRow() {
        // Even this non-value call invalidates wasNull.
        wasNullValid = false;
        return row;
    }

    @Override
    public int getType() {
        wasNullValid = false;
        // Only next moves the cursor, so the type is always forward-only.
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean next() throws SQLException {
        wasNullValid = false;
        try {
            final boolean next = fileReader.next();
            // At the end of the file row drops back to 0, matching the field's rule; two records
            // give rows 1, 2, then 0.
            row = next ? row + 1 : 0;
            return next;
        } catch (IOException e) {
            // Reader I/O failures reach JDBC callers as SQLException, with the IOException as
            // cause.
            throw new SQLException(e);
        }
    }

    @Override
    public boolean absolute(final int row) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        wasNullValid = true;
        try {
            // JDBC column 1 maps to the reader's column 0.
            final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
            final String string = fileReader.getString(column);
            // The reader returns null for a missing value, and that null is passed straight to the
            // caller.
            wasNull = string == null;
            return string;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        wasNullValid = true;
        try {
            Boolean value = fileReader.getBoolean(fileReader.getColumn(columnIndex - 1));
            wasNull = value == null;
            // A missing boolean returns false, as JDBC expects, while wasNull stays true so
            // callers can tell it from a stored false.
            if (value == null) {
                value = Boolean.FALSE;
            }
            return value;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        wasNullValid = true;
        try {
            // Long.MIN_VALUE is given to the reader as its default and is then read back as the
            // null marker.
            final long t = fileReader.getTimeStamp(fileReader.getColumn(columnIndex - 1), Long.MIN_VALUE);
            if (t == Long.MIN_VALUE) {
                wasNull = true;
                return null;
            } else {
                wasNull = false;
                return new Timestamp(t);
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int getInt(final int columnIndex, final int defaultValue) throws SQLException {
        wasNullValid = true;
        try {
            // Integer.MIN_VALUE is the reader's default here and marks null; the caller's
            // defaultValue is returned in that case.
            final int i = fileReader.getInteger(fileReader.getColumn(columnIndex - 1), Integer.MIN_VALUE);
            wasNull = i == Integer.MIN_VALUE;
            return !wasNull ? i : defaultValue;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public float getFloat(final int columnIndex, final float defaultValue) throws SQLException {
        wasNullValid = true;
        try {
            // The reader's getFloat takes no default; a NaN result is taken as null and swapped
            // for defaultValue.
            final float f = fileReader.getFloat(fileReader.getColumn(columnIndex - 1));
            wasNull = Float.isNaN(f);
            return !wasNull ? f : defaultValue;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public double getDouble(final int columnIndex, final double defaultValue) throws SQLException {
        wasNullValid = true;
        try {
            // Same NaN-as-null rule as getFloat.
            final double d = fileReader.getDouble(fileReader.getColumn(columnIndex - 1));
            wasNull = Double.isNaN(d);
            return !wasNull ? d : defaultValue;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Each call builds new metadata over the same reader; the constructor uses it to build
        // names.
        return new DbaseResultSetMetaData(fileReader);
    }

    @Override
    public long getLong(final int columnIndex, final long defaultValue) throws SQLException {
        wasNullValid = true;
        try {
            // Long.MIN_VALUE marks null, as in getTimestamp.
            final long l = fileReader.getLong(fileReader.getColumn(columnIndex - 1), Long.MIN_VALUE);
            wasNull = l == Long.MIN_VALUE;
            return !wasNull ? l : defaultValue;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public byte getByte(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte[] getBytes(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getUnicodeStream(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BlobInputStream getBinaryStream(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Nothing to clear, since warnings are never collected.
     */
    @Override
    public void clearWarnings() {
    }

    @Override
    public String getCursorName() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isClosed() {
        // Reflects only close calls on this object.
        return closed;
    }

    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int findColumn(final String columnLabel) throws SQLException {
        // Label lookup is delegated entirely to names.
        return names.find(columnLabel);
    }

    @Override
    public Reader getCharacterStream(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isBeforeFirst() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isAfterLast() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isFirst() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isLast() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void beforeFirst() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void afterLast() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean first() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean relative(final int rows) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean previous() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchSize(final int rows) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchSize() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getConcurrency() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowUpdated() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowInserted() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowDeleted() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void refreshRow() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long getTimeStampAsMillis(final int columnIndex) throws SQLException {
        // Passing Long.MIN_VALUE as nullValue makes a missing timestamp return the same sentinel
        // the reader uses.
        return getTimeStampAsMillis(columnIndex, Long.MIN_VALUE);
    }

    @Override
    public long getTimeStampAsMillis(final int columnIndex, final long nullValue) throws SQLException {
        wasNullValid = true;
        try {
            final long timestamp = fileReader.getTimeStamp(fileReader.getColumn(columnIndex - 1), Long.MIN_VALUE);
            wasNull = timestamp == Long.MIN_VALUE;
            // For example, a missing value with nullValue 0 returns 0 and sets wasNull to true.
            return !wasNull ? timestamp : nullValue;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public byte getByte(final int columnIndex, final byte nullValue) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(final int columnIndex, final short nullValue) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getInt(final int columnIndex) throws SQLException {
        // A null int reads as 0, and wasNull tells it apart from a stored 0.
        return getInt(columnIndex, 0);
    }

    @Override
    public long getLong(final int columnIndex) throws SQLException {
        // Like getInt, a null long reads as 0.
        return getLong(columnIndex, 0);
    }

    @Override
    public float getFloat(final int columnIndex) throws SQLException {
        // Unlike getInt, a null float returns NaN rather than 0.
        return getFloat(columnIndex, Float.NaN);
    }

    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        // A null double returns NaN, as getFloat does.
        return getDouble(columnIndex, Double.NaN);
    }

    @Override
    public boolean isBlobHandleSupported() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long getBlobHandle(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void error(final Throwable t) {
        ThreadUtils.checkInterrupted();
        // Recoverable SQL errors and interruptions must not come here; the not(...) chain covers
        // all three types before anything is logged.
        Arguments.require.not(t instanceof SQLRecoverableException).not(t instanceof InterruptedException).not(t instanceof Interruption);

        // With the limit at 10, calls 1 to 11 are logged. The 11th raises errorCount to 11 and
        // adds the stop message, and every later call returns here.
        if (errorCount > MAX_ERROR_LOGS) {
            return;
        }

        log.error(t);
        if (++errorCount > MAX_ERROR_LOGS) {
            log.error("Stop logging result set errors, too many errors");
        }
    }

    @Override
    public long getBytesRead() {
        // No byte count is kept, so this is always 0.
        return 0;
    }

    @Override
    public void markColumnUsed(final int columnIndex) {
    }

    @Override
    public ExtendedStatement getStatement() {
        // The set is built straight from a file reader with no statement behind it.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Object getObject(final int i, final Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Ref getRef(final int i) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(final int i) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob getClob(final int i) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array getArray(final int i) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(final int columnIndex, final Calendar cal) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public URL getURL(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(final int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() {
        // Holdability is reported as HOLD_CURSORS_OVER_COMMIT.
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public NClob getNClob(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(final String columnLabel) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(final String columnLabel) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNString(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getNCharacterStream(final int columnIndex) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLFeatureNotSupportedException {
        // Unwrapping is not supported, so callers cannot reach the underlying reader through JDBC.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
