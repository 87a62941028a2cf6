/*
 * Provides a ResultSet that acts as one that has already been closed. isClosed reports true, close
 * returns without effect, and every other ResultSet method throws an SQLException with the message
 * "ResultSet is closed". That covers the cursor, state, getter, updater, warning, metadata and
 * wrapper methods alike. The class has no state except the shared INSTANCE, so no method's outcome
 * depends on its arguments, on earlier calls or on which thread calls it. A caller can learn that
 * the set is closed only by asking isClosed or by catching the exception.
 */
package nl.ixvodex.sql;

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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Declared final, so no subclass can override a method to return data or to stop throwing.
 * Together with the private constructor, this makes INSTANCE the only object of this type that
 * ordinary code can reach.
 */
public final class ClosedResultSet implements ResultSet
{
    /**
     * Private, so the INSTANCE initializer at the end of the class is the only place an object is
     * built. The body is empty because there are no fields to set up.
     */
    private ClosedResultSet()
    {
    }

    /**
     * Throws instead of returning CONCUR_READ_ONLY or any other constant. Code that inspects a
     * result set's properties before reading it therefore fails here, even though it would not yet
     * have read a row.
     */
    @Override
    public int getConcurrency() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of reporting a size hint. No rows are ever fetched, so there is no batch size
     * that could describe this object.
     */
    @Override
    public int getFetchSize() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Produces no row number, not even the 0 that a live cursor reports when it has no current
     * row. A caller that treats 0 as "nothing to read" gets the exception instead and must handle
     * it separately.
     */
    @Override
    public int getRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getType() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The cursor-positioning methods throw without moving anything. No position is stored, so a
     * later call sees exactly the same state as the first.
     */
    @Override
    public void afterLast() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws even though clearing warnings changes nothing visible. Cleanup code that calls
     * clearWarnings on every result set it holds must check isClosed first or catch the exception
     * when it meets this object.
     */
    @Override
    public void clearWarnings() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Declared without throws SQLException. A caller holding the concrete ClosedResultSet type can
     * therefore call close outside a try block, and a try-with-resources block over INSTANCE
     * finishes without an exception from close. Calling it twice or ten times has the same effect
     * as once, because nothing changes.
     */
    @Override
    public void close()
    {
        // already closed, nothing to do
    }

    /**
     * The row-changing methods throw before touching any data. There is no current row, insert row
     * or pending update that a failure could leave half-done.
     */
    @Override
    public void deleteRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void insertRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void refreshRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRow() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Returns no true or false about whether a first row exists; the exception replaces the
     * answer. A caller that would take false to mean "empty" must treat the exception as its own
     * case.
     */
    @Override
    public boolean first() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The cursor-state queries throw rather than answering. This differs from isClosed, the one
     * query that returns a value here.
     */
    @Override
    public boolean isAfterLast() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean isLast() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean last() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Never returns false. In a loop such as while (rs.next()) { ... }, the very first call
     * throws, so the body never runs and the SQLException leaves the loop, rather than the loop
     * ending normally the way an empty live set would end it.
     */
    @Override
    public boolean next() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean previous() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The rowDeleted, rowInserted and rowUpdated checks throw. No row exists whose change status
     * could be reported.
     */
    @Override
    public boolean rowDeleted() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No getter can ever succeed on this object, so there is no last-read value whose nullness
     * could be reported. The method throws like the getters do.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The primitive getters throw instead of returning the 0 or false a live set gives for SQL
     * NULL. For example, getInt(1) on a live set with a NULL first column yields 0, but here it
     * raises the closed exception. A caller can therefore never mistake this object for a row of
     * nulls.
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws without checking the argument. An invalid direction such as -1 gives the same closed
     * message, not an error about the value.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The requested row count is ignored. Both 0 and a negative number lead to the same exception.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The row argument is never examined. absolute(0), absolute(1) and absolute(-1) all throw the
     * same way, and none of them moves a cursor.
     */
    @Override
    public boolean absolute(int row) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws for any offset, including relative(0), which on a live set would only re-check the
     * current row.
     */
    @Override
    public boolean relative(int rows) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No array is allocated or returned, so a caller never receives an empty byte array that it
     * might mistake for a column value.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The update methods throw before storing the value. Nothing is buffered that a later
     * updateRow could write, and updateRow throws as well.
     */
    @Override
    public void updateByte(int columnIndex, byte value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateInt(int columnIndex, int value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateLong(int columnIndex, long value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateShort(int columnIndex, short value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No stream is opened, so the caller has nothing to close or drain after catching the
     * exception.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The supplied stream is neither read nor closed and its length is not checked. The stream
     * therefore stays the caller's to close, exactly as it was before the call.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No Reader is created, so nothing has to be released when the call fails.
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of returning null. A null result can never be mistaken for a SQL NULL column
     * value.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(int columnIndex, Object value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Neither the value nor scaleOrLength is examined. A scale of 0 and a length of 1000 give the
     * same exception.
     */
    @Override
    public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws rather than returning null. There is no underlying cursor whose name could be
     * reported.
     */
    @Override
    public String getCursorName() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The string getters throw for every index, including 0 and negative numbers, because the
     * column index is never checked before the throw.
     */
    @Override
    public String getString(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateString(int columnIndex, String value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The label-based getters do not call findColumn. Each one throws directly, so a null or
     * unknown label produces the closed message, not a column-lookup error.
     */
    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No column lookup takes place. A null, empty or unknown label gives the same exception as a
     * valid one.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Like the index form, this stores no null marker for the named column. The label is not even
     * resolved.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateByte(String columnLabel, byte value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDouble(String columnLabel, double value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateFloat(String columnLabel, float value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateInt(String columnLabel, int value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateLong(String columnLabel, long value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateShort(String columnLabel, short value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No BigDecimal is built or rounded, so there is no precision or scale behaviour to rely on.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal decimal) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No URL is parsed, so malformed URL text could never be the cause of a failure here.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No Array object is created, so a caller has nothing to free after the exception.
     */
    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateArray(int columnIndex, Array array) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No Blob is created, so a caller has no free() call to make when this throws.
     */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(int columnIndex, Blob blob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * As with getBlob, no Clob is created, so none is left open after the failure.
     */
    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(int columnIndex, Clob clob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws without applying any time zone. The Calendar overloads further down behave the same
     * way.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDate(int columnIndex, Date date) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRef(int columnIndex, Ref ref) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of returning metadata. Code that reads the column count before iterating
     * cannot discover any columns and must handle the exception first.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of returning the null a live result set gives when it has no warnings. A
     * warnings check needs its own catch around this object.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No owning Statement can be reached, so a caller cannot get from this object to a statement
     * or connection through this method.
     */
    @Override
    public Statement getStatement() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No Time value is produced, so there is no midnight or epoch default for a caller to misread
     * as data.
     */
    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTime(int columnIndex, Time time) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The label-based stream getters open nothing, just like their index-based counterparts.
     */
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The reader passed in is not consumed and the int length is not validated. The caller keeps
     * ownership of the reader and must still close it.
     */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(String columnLabel, Object value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The type map is not consulted or changed, and a null map gives the same exception as a
     * filled one.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateString(String columnLabel, String value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Label-based BigDecimal retrieval throws before any conversion, like the index form.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal decimal) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateArray(String columnLabel, Array array) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No RowId is produced, so row identity cannot be compared between this object and any other
     * result set.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRowId(int columnIndex, RowId id) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRowId(String columnLabel, RowId id) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of reporting a holdability constant. Holdability only describes open cursors
     * across commits, and there is no open cursor here.
     */
    @Override
    public int getHoldability() throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The only query that answers without an exception, and it always returns true. A guard such
     * as if (!rs.isClosed()) { rs.next(); } therefore skips the block. The method keeps the throws
     * SQLException clause even though its body cannot throw, so callers must still handle
     * SQLException at compile time.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return true;
    }

    @Override
    public void updateNString(int columnIndex, String value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNString(String columnLabel, String value) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The NClob is not read or freed, so the caller still owns it and must free it if needed.
     */
    @Override
    public void updateNClob(int columnIndex, NClob clob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, NClob clob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No SQLXML object is created, so there is none to free when this fails.
     */
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The given SQLXML is left untouched and remains the caller's responsibility.
     */
    @Override
    public void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML sqlxml) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * National-character getters behave the same as getString; no conversion between character
     * sets is attempted.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The long length is not checked. A length of -1 or 0 gives the same closed exception as a
     * positive one, and the reader is not read.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The long-length stream updaters ignore both the stream and the length. Their behaviour is
     * the same as the int-length overloads above.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The stream is not read, and the caller still has to close it after the exception.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The overloads without a length do not read the reader to the end either. Its position is the
     * same after the failed call as before.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The stream is not consumed. A caller that retries against a live result set can reuse it,
     * provided it was not read elsewhere.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The requested type is never inspected and no conversion is tried. A null type or an
     * unsupported class still gives the closed message, not a type error.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The supplied Blob is not read or freed, so it stays with the caller.
     */
    @Override
    public void updateBlob(String columnLabel, Blob blob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateClob(String columnLabel, Clob clob) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateDate(String columnLabel, Date date) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The Calendar is neither read nor modified. A caller's calendar keeps its time zone and
     * fields after the failed call.
     */
    @Override
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateRef(String columnLabel, Ref ref) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTime(String columnLabel, Time time) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * As with getDate, the Calendar passed in is left exactly as it was.
     */
    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp timestamp) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * No timestamp is computed in the given calendar's zone, and the calendar is left unchanged.
     */
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The map is ignored, as in the index-based form, so a null map is no different from a filled
     * one.
     */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Date getDate(String columnLabel, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws even for ResultSet.class or ClosedResultSet.class, both of which this object
     * implements. A caller cannot get the concrete type back through unwrap and must use a cast or
     * an instanceof check instead.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * Throws instead of answering. Code that checks isWrapperFor before calling unwrap fails at
     * the check.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new SQLException("ResultSet is closed");
    }

    /**
     * The single shared object, created when the class is first initialized. Its place after the
     * methods does not affect initialization, because it is the only static field and the
     * constructor reads no other state. Since no other instance is created outside reflection,
     * comparing a reference with INSTANCE using == identifies this object.
     */
    public static final ClosedResultSet INSTANCE = new ClosedResultSet();
}
