/*
 * Extends the JDBC result set contract with getters that take a caller-chosen fallback for SQL
 * NULL, epoch-millisecond timestamps, blob handles and a narrowed binary stream type, plus helpers
 * that walk the remaining rows. Almost every label-based getter and updater is a default method
 * that turns the label into an index with findColumn and hands off to the index-based method. An
 * implementation therefore supplies findColumn and the index-based methods, and inherits the label
 * forms. The getters test for the REMOVED_OPTIONAL_PARAMETER sentinel before delegating; the
 * updaters pass the index from findColumn straight on without that test. forEach and toArray call
 * next() themselves, so they consume the cursor from wherever it currently stands.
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
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Supplier;

import static nl.ixvodex.sql.ExtendedPreparedStatement.REMOVED_OPTIONAL_PARAMETER;

/**
 * Adds null-value getters, millisecond timestamps, blob streams and row iteration to ResultSet.
 * Every label-based method resolves its index with findColumn. An optional column that was removed
 * from the statement resolves to REMOVED_OPTIONAL_PARAMETER; a getter then returns the type's null
 * value, so callers can read it unconditionally.
 */
public interface ExtendedResultSet extends ResultSet {
    /**
     * The getters below return nullValue when the column is SQL NULL.
     */
    int getInt(int columnIndex, int nullValue) throws SQLException;

    /**
     * The fallback lets a caller choose a value that cannot occur in the data, for example -1 for
     * a non-negative id, so NULL can be told apart from a stored 0 without a separate wasNull
     * call.
     */
    long getLong(int columnIndex, long nullValue) throws SQLException;

    /**
     * A fallback such as Float.NaN keeps NULL distinct from a stored 0.0f, which the plain
     * getFloat cannot do without wasNull.
     */
    float getFloat(int columnIndex, float nullValue) throws SQLException;

    /**
     * Same pattern for doubles; Double.NaN works as a fallback that no ordinary stored value
     * compares equal to.
     */
    double getDouble(int columnIndex, double nullValue) throws SQLException;

    /**
     * Narrow integer overloads follow the same contract; the fallback is returned as is and is not
     * converted or range-checked.
     */
    byte getByte(int columnIndex, byte nullValue) throws SQLException;

    /**
     * As with getByte, the fallback is returned unchanged for NULL, so any short value, including
     * 0, can serve as the marker.
     */
    short getShort(int columnIndex, short nullValue) throws SQLException;

    /**
     * Milliseconds since the epoch, or nullValue for SQL NULL.
     */
    long getTimeStampAsMillis(int columnIndex, long nullValue) throws SQLException;

    /**
     * A null timestamp comes back as Long.MIN_VALUE.
     */
    default long getTimeStampAsMillis(int columnIndex) throws SQLException {
        // Callers of this overload test the result against Long.MIN_VALUE instead of calling
        // wasNull; the label-based overload without a fallback returns the same marker for a
        // removed optional column.
        return getTimeStampAsMillis(columnIndex, Long.MIN_VALUE);
    }

    /**
     * Tells whether getBlobHandle gives ids that the data source can open with
     * getBlobInputStream(long).
     */
    boolean isBlobHandleSupported() throws SQLException;

    /**
     * Only meaningful when isBlobHandleSupported() returns true; the in-memory implementation in
     * this document answers false there and throws SQLFeatureNotSupportedException here.
     */
    long getBlobHandle(int columnIndex) throws SQLException;

    /**
     * Reports an error met while handling this result set.
     */
    void error(Throwable t);

    /**
     * Bytes read through this result set so far.
     */
    long getBytesRead();

    /**
     * Records that the column was read. Column getters call it first.
     */
    void markColumnUsed(int columnIndex);

    /**
     * Counterpart of getTimeStampAsMillis: it takes epoch milliseconds in place of a Timestamp, so
     * a value read as millis can be written back without building an object. It has no label-based
     * form in this interface.
     */
    void updateTimestamp(int columnIndex, long x) throws SQLException;

    /**
     * Narrowed to BlobInputStream; null for SQL NULL.
     */
    @Override
    BlobInputStream getBinaryStream(int columnIndex) throws SQLException;

    /**
     * A removed optional column returns the same Long.MIN_VALUE marker that the index overload
     * gives for SQL NULL, so the caller sees both cases as one.
     */
    default long getTimeStampAsMillis(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return Long.MIN_VALUE;
        return getTimeStampAsMillis(columnIndex);
    }

    /**
     * Here the caller's fallback covers both SQL NULL and a removed column. For example, with
     * nullValue 0 a missing column and a NULL timestamp both read as 0.
     */
    default long getTimeStampAsMillis(String columnLabel, long nullValue) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return nullValue;
        return getTimeStampAsMillis(columnIndex, nullValue);
    }

    /**
     * Returns nullValue both for SQL NULL and for a removed optional column.
     */
    default boolean getBoolean(String columnLabel, boolean nullValue) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return nullValue;
        // wasNull reports on the last column read, so it must be checked straight after this
        // getBoolean call; another get in between would change its answer.
        boolean value = getBoolean(columnIndex);
        return wasNull() ? nullValue : value;
    }

    /**
     * The return type is narrowed to BlobInputStream to match the index overload. A removed column
     * gives null, the same value as SQL NULL, so callers must check for null before reading.
     */
    @Override
    default BlobInputStream getBinaryStream(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getBinaryStream(columnIndex);
    }

    /**
     * Runs rowAction once for every remaining row. The cursor is not rewound first.
     */
    default <E extends Throwable> void forEach(nl.ixvodex.util.function.Runnable<E> rowAction) throws SQLException, E {
        while (next()) rowAction.run();
    }

    /**
     * Parses every remaining row with rowParser and returns the results in row order. Each result
     * is handed to consumer before it is added.
     */
    default <T, E1 extends Throwable, E2 extends Throwable> T[] toArray(Clasz<T> clasz, Consumer<T, E1> consumer, Supplier<T, E2> rowParser) throws SQLException, E1, E2 {
        // clasz supplies the builder, and with it the element type that a generic T[] cannot get
        // from T alone because of erasure.
        ArrayBuilder<T> builder = clasz.newArrayBuilder();
        // Starts from the current cursor position. If no rows remain, the loop body never runs and
        // nothing is added before build().
        while (next()) {
            T t = rowParser.get();
            // The consumer sees each parsed row before it is stored. If the consumer or the parser
            // throws, the exception propagates, the loop stops, and the rows gathered so far are
            // discarded with the builder.
            consumer.accept(t);
            builder.add(t);
        }
        // The order of the array follows the order in which next() visited the rows.
        return builder.build();
    }

    /**
     * Template for the label-based getters below: resolve the index first, return the type's null
     * value for a removed optional column, otherwise delegate to the index-based getter.
     */
    @Override
    default String getString(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // The early return does not go through an index-based getter, so wasNull() still reports
        // on whatever column was read before. After reading a removed column, wasNull is not a
        // reliable test.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getString(columnIndex);
    }

    @Override
    default boolean getBoolean(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // false is the value JDBC getBoolean returns for SQL NULL, so a removed column reads the
        // same as a NULL one.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return false;
        return getBoolean(columnIndex);
    }

    @Override
    default byte getByte(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // The int literal 0 narrows to byte through the return; the same zero is used for every
        // numeric getter below.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getByte(columnIndex);
    }

    @Override
    default short getShort(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // As with getByte, a removed column and a NULL column both read as 0 unless the caller
        // uses a fallback overload.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getShort(columnIndex);
    }

    @Override
    default int getInt(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // To tell a removed or NULL int apart from a stored 0, use getInt(int, int) with a
        // fallback after resolving the index yourself.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getInt(columnIndex);
    }

    @Override
    default long getLong(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // 0 here is the same result a JDBC driver gives getLong for SQL NULL.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getLong(columnIndex);
    }

    @Override
    default float getFloat(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // The int 0 widens to 0.0f.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getFloat(columnIndex);
    }

    @Override
    default double getDouble(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        // The int 0 widens to 0.0; there is no NaN marker here.
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return 0;
        return getDouble(columnIndex);
    }

    @Deprecated
    @Override
    default BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // The scale is forwarded untouched, so scale handling is up to the index-based overload.
        // The in-memory implementation in this document throws SQLFeatureNotSupportedException for
        // that overload.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getBigDecimal(columnIndex, scale);
    }

    @Override
    default byte[] getBytes(String columnLabel) throws SQLException {
        // Returns null, not an empty array, for a removed column; this matches the JDBC result for
        // SQL NULL.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getBytes(columnIndex);
    }

    @Override
    default Date getDate(String columnLabel) throws SQLException {
        // The object-returning getters all use null for a removed column, the same value JDBC
        // gives for SQL NULL.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getDate(columnIndex);
    }

    @Override
    default Time getTime(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getTime(columnIndex);
    }

    @Override
    default Timestamp getTimestamp(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getTimestamp(columnIndex);
    }

    @Override
    default InputStream getAsciiStream(String columnLabel) throws SQLException {
        // Stream getters return null for a removed column, so callers must check for null before
        // reading.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getAsciiStream(columnIndex);
    }

    @Deprecated
    @Override
    default InputStream getUnicodeStream(String columnLabel) throws SQLException {
        // Kept only to satisfy the ResultSet interface; it delegates like the others.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getUnicodeStream(columnIndex);
    }

    @Override
    default Object getObject(String columnLabel) throws SQLException {
        // A removed column and a NULL value both give null here; comparing findColumn's result
        // with REMOVED_OPTIONAL_PARAMETER is the way to tell them apart.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getObject(columnIndex);
    }

    @Override
    default Reader getCharacterStream(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getCharacterStream(columnIndex);
    }

    @Override
    default BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getBigDecimal(columnIndex);
    }

    @Override
    default Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        // The type map is passed on untouched; mapping the value is up to the index-based
        // overload.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getObject(columnIndex, map);
    }

    @Override
    default Ref getRef(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getRef(columnIndex);
    }

    @Override
    default Blob getBlob(String columnLabel) throws SQLException {
        // LOB getters return null for a removed column without asking the index-based overload, so
        // they never throw for it, even where the index form would.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getBlob(columnIndex);
    }

    @Override
    default Clob getClob(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getClob(columnIndex);
    }

    @Override
    default Array getArray(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getArray(columnIndex);
    }

    @Override
    default Date getDate(String columnLabel, Calendar cal) throws SQLException {
        // cal is only forwarded, so any time-zone adjustment depends on the index-based overload.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getDate(columnIndex, cal);
    }

    @Override
    default Time getTime(String columnLabel, Calendar cal) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getTime(columnIndex, cal);
    }

    @Override
    default URL getURL(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getURL(columnIndex);
    }

    @Override
    default RowId getRowId(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getRowId(columnIndex);
    }

    @Override
    default String getNString(String columnLabel) throws SQLException {
        // National-character getters follow the same pattern as getString.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getNString(columnIndex);
    }

    @Override
    default Reader getNCharacterStream(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getNCharacterStream(columnIndex);
    }

    @Override
    default Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        // As with getDate(String, Calendar), the calendar is forwarded and not used here.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getTimestamp(columnIndex, cal);
    }

    @Override
    default NClob getNClob(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getNClob(columnIndex);
    }

    @Override
    default SQLXML getSQLXML(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getSQLXML(columnIndex);
    }

    @Override
    default <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // Returns null for a removed column whatever type is requested. A wrapper target such as
        // Integer.class therefore gives null, not 0.
        int columnIndex = findColumn(columnLabel);
        if (columnIndex == REMOVED_OPTIONAL_PARAMETER) return null;
        return getObject(columnIndex, type);
    }

    /**
     * The label-based updaters below delegate to the index-based updaters.
     */
    @Override
    default void updateNull(String columnLabel) throws SQLException {
        // Unlike the getters, the updaters do no REMOVED_OPTIONAL_PARAMETER test: the index from
        // findColumn goes straight to the index-based updater.
        updateNull(findColumn(columnLabel));
    }

    @Override
    default void updateBoolean(String columnLabel, boolean x) throws SQLException {
        // Each updater in this group only translates the label into an index; the value is passed
        // through unchanged.
        updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    default void updateByte(String columnLabel, byte x) throws SQLException {
        updateByte(findColumn(columnLabel), x);
    }

    @Override
    default void updateShort(String columnLabel, short x) throws SQLException {
        updateShort(findColumn(columnLabel), x);
    }

    @Override
    default void updateInt(String columnLabel, int x) throws SQLException {
        updateInt(findColumn(columnLabel), x);
    }

    @Override
    default void updateLong(String columnLabel, long x) throws SQLException {
        updateLong(findColumn(columnLabel), x);
    }

    @Override
    default void updateFloat(String columnLabel, float x) throws SQLException {
        updateFloat(findColumn(columnLabel), x);
    }

    @Override
    default void updateDouble(String columnLabel, double x) throws SQLException {
        updateDouble(findColumn(columnLabel), x);
    }

    @Override
    default void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    default void updateString(String columnLabel, String x) throws SQLException {
        updateString(findColumn(columnLabel), x);
    }

    @Override
    default void updateBytes(String columnLabel, byte[] x) throws SQLException {
        updateBytes(findColumn(columnLabel), x);
    }

    @Override
    default void updateDate(String columnLabel, Date x) throws SQLException {
        updateDate(findColumn(columnLabel), x);
    }

    @Override
    default void updateTime(String columnLabel, Time x) throws SQLException {
        updateTime(findColumn(columnLabel), x);
    }

    @Override
    default void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        // This is the Timestamp overload; the epoch-millis updateTimestamp(int, long) has no
        // label-based counterpart.
        updateTimestamp(findColumn(columnLabel), x);
    }

    @Override
    default void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        // The int-length stream overloads and the long-length ones further down each map to their
        // own index-based overload, so an implementation must provide both.
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    default void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    default void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    default void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        // scaleOrLength is forwarded as is; whether it is read as a scale or a length depends on
        // the index-based overload.
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    @Override
    default void updateObject(String columnLabel, Object x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    @Override
    default void updateRef(String columnLabel, Ref x) throws SQLException {
        updateRef(findColumn(columnLabel), x);
    }

    @Override
    default void updateBlob(String columnLabel, Blob x) throws SQLException {
        updateBlob(findColumn(columnLabel), x);
    }

    @Override
    default void updateClob(String columnLabel, Clob x) throws SQLException {
        updateClob(findColumn(columnLabel), x);
    }

    @Override
    default void updateArray(String columnLabel, Array x) throws SQLException {
        updateArray(findColumn(columnLabel), x);
    }

    @Override
    default void updateRowId(String columnLabel, RowId x) throws SQLException {
        updateRowId(findColumn(columnLabel), x);
    }

    @Override
    default void updateNString(String columnLabel, String nString) throws SQLException {
        updateNString(findColumn(columnLabel), nString);
    }

    @Override
    default void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    default void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    @Override
    default void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        // Long-length variants from the later JDBC additions delegate in the same way.
        updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    default void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    default void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    default void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    default void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        updateBlob(findColumn(columnLabel), inputStream, length);
    }

    @Override
    default void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    default void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        updateNClob(findColumn(columnLabel), reader, length);
    }

    @Override
    default void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        // Length-less stream overloads delegate to the length-less index-based forms, not to the
        // length-taking ones.
        updateNCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    default void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x);
    }

    @Override
    default void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    @Override
    default void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    default void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        updateBlob(findColumn(columnLabel), inputStream);
    }

    @Override
    default void updateClob(String columnLabel, Reader reader) throws SQLException {
        updateClob(findColumn(columnLabel), reader);
    }

    @Override
    default void updateNClob(String columnLabel, Reader reader) throws SQLException {
        // The last updater follows the same delegation as the rest.
        updateNClob(findColumn(columnLabel), reader);
    }
}
