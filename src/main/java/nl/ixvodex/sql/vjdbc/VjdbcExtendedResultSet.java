/*
 * Result set for VJDBC statements that reads timestamp, binary and character columns while
 * recording read volume. Each getter marks the column used and sets wasNullValid before reading.
 * Binary and character values are read through the Blob or Clob object when the column metadata
 * reports BLOB or CLOB, and through the native stream otherwise. In both cases the stream is
 * wrapped so that reads are logged with a heartbeat and closing it runs the caller's onClose.
 */
package nl.ixvodex.sql.vjdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.ClobReader;
import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class VjdbcExtendedResultSet extends DefaultExtendedResultSet {
    VjdbcExtendedResultSet(final VjdbcExtendedStatement stmt, final ResultSet nativeRs, final Recycled recycled) {
        super(stmt, nativeRs, recycled);
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        markColumnUsed(columnIndex);
        // Every timestamp read is counted as 8 bytes, null values included, because the count is
        // logged before the value is fetched.
        logBytes(8L);
        wasNullValid = true;
        return nativeResultSet.getTimestamp(columnIndex);
    }

    @Override
    public BlobInputStream getBinaryStream(final int columnIndex,
                                           final nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
        try (final AutoCloseOnFailure close = new AutoCloseOnFailure(onClose::run)) {
            wasNullValid = true;
            markColumnUsed(columnIndex);
            // BLOB columns supply their length from blob.length() and send stream exceptions to
            // the connection's handler. Other column types read the native binary stream with
            // Long.MAX_VALUE as the length and Consumer.none() as the exception handler.
            if (getMetaData().getColumnType(columnIndex) == Types.BLOB) {
                final Blob blob = getBlob(columnIndex);
                if (blob == null)
                    return null;
                else {
                    try (final AutoCloseOnFailure closeStreamOnFailure = new AutoCloseOnFailure(blob.getBinaryStream())) {
                        return close.markSuccessful(closeStreamOnFailure.markSuccessful(new BlobInputStream(
                                (InputStream) closeStreamOnFailure.get(),
                                blob.length(),
                                this::logBytesAndDoHeartbeat,
                                () -> connection.onClose(onClose::run),
                                connection::inputStreamExceptionConsumer)));
                    }
                }
            } else
                try (final AutoCloseOnFailure closeStreamOnFailure = new AutoCloseOnFailure(nativeResultSet.getBinaryStream(columnIndex))) {
                    // JDBC returns a null stream for an SQL NULL value, and that is returned as
                    // null without wrapping.
                    return closeStreamOnFailure.isNull() ? null :
                            close.markSuccessful(closeStreamOnFailure.markSuccessful(new BlobInputStream(
                                    (InputStream) closeStreamOnFailure.get(),
                                    Long.MAX_VALUE,
                                    this::logBytesAndDoHeartbeat,
                                    () -> connection.onClose(onClose::run),
                                    Consumer.none())));
                }
        } catch (final Exception e) {
            // Every failure, including those from the metadata lookup and from building the
            // stream, goes through rethrow, and its result is thrown.
            throw rethrow(e);
        }
    }

    @Override
    public ClobReader getCharacterStream(final int columnIndex, final nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException {
        wasNullValid = true;
        markColumnUsed(columnIndex);
        try (final AutoCloseOnFailure close = new AutoCloseOnFailure(onClose::run)) {
            // Same split as getBinaryStream: CLOB columns are read through the Clob object, with
            // onClose wrapped in ExceptionUtils.run, while other types read the native character
            // stream and pass onClose on directly.
            if (getMetaData().getColumnType(columnIndex) == Types.CLOB) {
                final Clob clob = getClob(columnIndex);
                if (clob == null)
                    return null;
                else {
                    try (final AutoCloseOnFailure closeReaderOnFailure = new AutoCloseOnFailure(clob.getCharacterStream())) {
                        return close.markSuccessful(closeReaderOnFailure.markSuccessful(new ClobReader(
                                (Reader) closeReaderOnFailure.get(),
                                this::logBytesAndDoHeartbeat,
                                () -> ExceptionUtils.run(onClose))));
                    }
                }
            } else
                try (final AutoCloseOnFailure closeReaderOnFailure = new AutoCloseOnFailure(nativeResultSet.getCharacterStream(columnIndex))) {
                    return closeReaderOnFailure.isNull() ? null :
                            close.markSuccessful(closeReaderOnFailure.markSuccessful(new ClobReader(
                                    (Reader) closeReaderOnFailure.get(),
                                    this::logBytesAndDoHeartbeat,
                                    onClose)));
                }
        } catch (final Exception e) {
            throw rethrow(e);
        }
    }
}
