/*
 * Adjusts the shared result set for SQL Server: next turns errors whose message mentions rerunning
 * the transaction into SQLRecoverableException, and getBinaryStream wraps the driver's stream in a
 * BlobInputStream. The stream length is read by reflection from the driver's BaseInputStream
 * payloadLength field, or set to -1 when that is not possible.
 */
package nl.ixvodex.sql.sqlserver;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class SqlServerExtendedResultSet extends DefaultExtendedResultSet {

    // the payload length of the driver's input stream is read by reflection
    private final static Field INPUT_STREAM_PAYLOAD_LENGTH_FIELD = ExceptionUtils.uncheck(() -> {
        // Looked up once when the class loads; setAccessible lets getInt read the field whatever
        // its access modifier.
        Field payloadLength = Class.forName("com.microsoft.sqlserver.jdbc.BaseInputStream").getDeclaredField("payloadLength");
        payloadLength.setAccessible(true);
        return payloadLength;
    });

    public SqlServerExtendedResultSet(SqlServerExtendedStatement statement, ResultSet nativeResultSet, Recycled recycled) {
        super(statement, nativeResultSet, recycled);
    }

    @Override
    public boolean next() throws SQLException {
        try {
            return super.next();
        } catch (SQLException e) {
            String msg = e.getMessage();
            if (msg == null) throw e;
            if (msg.contains("Rerun the transaction")) throw new SQLRecoverableException(e);
            throw e;
        }
    }

    @Override
    public BlobInputStream getBinaryStream(int columnIndex, nl.ixvodex.util.function.Runnable<SQLException> recycle) throws SQLException {
        // The outer guard runs recycle and the inner one closes the driver stream if anything
        // fails; both are marked successful only once the BlobInputStream exists, which then owns
        // both.
        try (AutoCloseOnFailure closeAllOnFailure = new AutoCloseOnFailure(recycle::run)) {
            wasNullValid = true;

            markColumnUsed(columnIndex);
            try (AutoCloseOnFailure closeInputStreamOnFailure = new AutoCloseOnFailure(nativeResultSet.getBinaryStream(columnIndex))) {
                // A null stream returns null without building a BlobInputStream.
                if (closeInputStreamOnFailure.isNull()) return null;
                long length = getBinaryStreamLength((InputStream) closeInputStreamOnFailure.get());
                return closeAllOnFailure.markSuccessful(closeInputStreamOnFailure.markSuccessful(
                        new BlobInputStream(
                                (InputStream) closeInputStreamOnFailure.get(),
                                length,
                                this::logBytesAndDoHeartbeat,
                                () -> connection.onClose(recycle::run),
                                connection::inputStreamExceptionConsumer)));
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    private static long getBinaryStreamLength(InputStream inputStream) {
        try {
            // Only the immediate superclass name is compared, so a stream class deeper in that
            // hierarchy also yields -1.
            if (!inputStream.getClass().getSuperclass().getName().equals("com.microsoft.sqlserver.jdbc.BaseInputStream")) {
                return -1;
            }
            return INPUT_STREAM_PAYLOAD_LENGTH_FIELD.getInt(inputStream);
        } catch (IllegalAccessException e) {
            return -1;
        }
    }
}
