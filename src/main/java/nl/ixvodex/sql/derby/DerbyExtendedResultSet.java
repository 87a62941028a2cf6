/*
 * Derby result set wrapper whose one addition is getBinaryStream. That method wraps Derby's column
 * stream in a BlobInputStream, which carries the column length, a byte-logging and heartbeat hook,
 * and a close action that passes onClose to the connection.
 */
package nl.ixvodex.sql.derby;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedResultSet;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.apache.derby.impl.jdbc.EmbedResultSet;

public class DerbyExtendedResultSet extends DefaultExtendedResultSet
{
    private final EmbedResultSet nativeResultSet;

    public DerbyExtendedResultSet(DerbyExtendedStatement statement, ResultSet nativeResultSet, Recycled recycled)
    {
        super(statement, nativeResultSet, recycled);
        // The cast means the native result set must be Derby's EmbedResultSet; any other kind
        // fails here with a ClassCastException.
        this.nativeResultSet = (EmbedResultSet) nativeResultSet;
    }

    @Override
    public BlobInputStream getBinaryStream(int column, nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException
    {
        markColumnUsed(column);
        // The length comes from the column before the stream is opened, and it is passed to
        // BlobInputStream.
        long length = nativeResultSet.getLength(column);
        // onClose is wrapped so that it still runs when an exception leaves this block before the
        // stream is marked successful.
        try (AutoCloseOnFailure closeOnFailure = new AutoCloseOnFailure(onClose::run))
        {
            wasNullValid = true;
            try (AutoCloseOnFailure in = new AutoCloseOnFailure(nativeResultSet.getBinaryStream(column)))
            {
                // For SQL NULL, null is returned without marking closeOnFailure successful, so onClose
                // still runs.
                return in.isNull()
                        ? null
                        : closeOnFailure.markSuccessful(
                        in.markSuccessful(
                                new BlobInputStream(
                                        (InputStream) in.get(),
                                        length,
                                        this::logBytesAndDoHeartbeat,
                                        () -> connection.onClose(onClose::run),
                                        Consumer.none())));
            }
        }
        catch (Exception e)
        {
            // Any failure, including one raised while opening the stream, is passed to rethrow
            // before it leaves the method.
            throw rethrow(e);
        }
    }
}
