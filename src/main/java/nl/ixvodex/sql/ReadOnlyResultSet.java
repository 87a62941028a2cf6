/*
 * Supplies default bodies for the row-modifying methods of the result set contract, so an
 * implementing class only has to provide reading and navigation. Each default throws
 * UnsupportedOperationException with the fixed message "ReadOnlyResultSet" whatever its arguments,
 * so nothing is checked, read or stored before the throw. Because the exception is unchecked,
 * callers that catch only SQLException do not catch it, and it propagates past them. An
 * implementing class can still override any single method to allow that one update.
 */
package nl.ixvodex.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A Resultset that is always in read only mode. Implements all the updateXXX methods to throw {@link UnsupportedOperationException}.
 */
public interface ReadOnlyResultSet extends ExtendedResultSet {
    // update methods that are not allowed in read only mode
    @Override
    default void updateTimestamp(final int columnIndex, final long x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Setting a column to SQL NULL is refused too, so there is no null-writing path around the
     * other update methods.
     */
    @Override
    default void updateNull(final int columnIndex) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Primitive setters from here on take the column by index only; the value is never looked at.
     */
    @Override
    default void updateBoolean(final int columnIndex, final boolean x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateByte(final int columnIndex, final byte x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateShort(final int columnIndex, final short x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateInt(final int columnIndex, final int x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateLong(final int columnIndex, final long x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateFloat(final int columnIndex, final float x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateDouble(final int columnIndex, final double x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Object-typed values such as BigDecimal, String and byte arrays are rejected the same way,
     * including when null.
     */
    @Override
    default void updateBigDecimal(final int columnIndex, final BigDecimal x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateString(final int columnIndex, final String x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateBytes(final int columnIndex, final byte[] x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Date, Time and Timestamp updates behave alike; no time zone conversion is attempted.
     */
    @Override
    default void updateDate(final int columnIndex, final Date x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateTime(final int columnIndex, final Time x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateTimestamp(final int columnIndex, final Timestamp x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * The int-length stream overloads throw before touching the stream, so it is neither read nor
     * closed and stays the caller's to close.
     */
    @Override
    default void updateAsciiStream(final int columnIndex, final InputStream x, final int length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateBinaryStream(final int columnIndex, final InputStream x, final int length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateCharacterStream(final int columnIndex, final Reader x, final int length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Both updateObject forms without a target type are refused, whatever the scale or length.
     */
    @Override
    default void updateObject(final int columnIndex, final Object x, final int scaleOrLength) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateObject(final int columnIndex, final Object x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * insertRow and updateRow declare SQLException but throw the unchecked exception, so a catch
     * of SQLException around them does not catch it.
     */
    @Override
    default void insertRow() throws SQLException { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateRow() throws SQLException { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Deleting the current row is refused, so the underlying rows never change through this
     * interface.
     */
    @Override
    default void deleteRow() { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Ref, Blob, Clob, Array and RowId updates all take the same path.
     */
    @Override
    default void updateRef(final int columnIndex, final Ref x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Declares SQLException but never throws it; only the unchecked exception comes out.
     */
    @Override
    default void updateBlob(final int columnIndex, final Blob x) throws SQLException { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateClob(final int columnIndex, final Clob x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateArray(final int columnIndex, final Array x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateRowId(final int columnIndex, final RowId x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * National-character updates (NString, NClob) are refused like their plain counterparts.
     */
    @Override
    default void updateNString(final int columnIndex, final String nString) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateNClob(final int columnIndex, final NClob nClob) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * SQLXML values are rejected without being read.
     */
    @Override
    default void updateSQLXML(final int columnIndex, final SQLXML xmlObject) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * The long-length stream and reader overloads also throw before reading, so the caller keeps
     * ownership of the stream.
     */
    @Override
    default void updateNCharacterStream(final int columnIndex, final Reader x, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateAsciiStream(final int columnIndex, final InputStream x, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateBinaryStream(final int columnIndex, final InputStream x, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateCharacterStream(final int columnIndex, final Reader x, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Stream-based Blob update with a length; declares SQLException, but the unchecked exception
     * is what is thrown.
     */
    @Override
    default void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateClob(final int columnIndex, final Reader reader, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateNClob(final int columnIndex, final Reader reader, final long length) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Overloads without a length behave the same; the reader or stream passed in is left
     * untouched.
     */
    @Override
    default void updateNCharacterStream(final int columnIndex, final Reader x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateAsciiStream(final int columnIndex, final InputStream x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateBinaryStream(final int columnIndex, final InputStream x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateCharacterStream(final int columnIndex, final Reader x) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Stream-based Blob update without a length; declares SQLException, like the other Blob forms.
     */
    @Override
    default void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateClob(final int columnIndex, final Reader reader) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateNClob(final int columnIndex, final Reader reader) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * The SQLType forms are covered by both column index and column label.
     */
    @Override
    default void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType, final int scaleOrLength) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Label form: the label is not resolved to a column, so an unknown label gets the same
     * exception, not a lookup error.
     */
    @Override
    default void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType, final int scaleOrLength) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateObject(final int columnIndex, final Object x, final SQLType targetSqlType) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    @Override
    default void updateObject(final String columnLabel, final Object x, final SQLType targetSqlType) { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Cancelling row updates is refused, even though no update could have been made.
     */
    @Override
    default void cancelRowUpdates() { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Moving to the insert row is refused, so through these defaults the cursor can never reach an
     * insert row.
     */
    @Override
    default void moveToInsertRow() { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
    /**
     * Returning from the insert row is refused as well, whatever the cursor position.
     */
    @Override
    default void moveToCurrentRow() { throw new UnsupportedOperationException("ReadOnlyResultSet");  }
}
