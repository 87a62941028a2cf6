/*
 * Connection for the VJDBC virtual driver, pooled by VjdbcExtendedDataSource, which opens each
 * native connection in auto-commit mode. Statements are created as VjdbcExtendedStatement, and
 * schema and catalog are reported as null. Blob reads against a servlet URL bypass the JDBC path:
 * the connection UID, the SQL and its parameters are posted straight to the servlet, and the
 * response body is returned as a BlobInputStream. Other URLs, and SQL containing FROM TimeSeries,
 * use the superclass implementation.
 */
package nl.ixvodex.sql.vjdbc;

import de.simplicit.vjdbc.VirtualConnection;
import de.simplicit.vjdbc.command.DecoratedCommandSink;
import de.simplicit.vjdbc.servlet.RequestEnhancer;
import de.simplicit.vjdbc.servlet.RequestModifierJdk;
import de.simplicit.vjdbc.servlet.ServletCommandSinkJdkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.ExtendedPreparedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class VjdbcExtendedConnection extends DefaultExtendedConnection {
    VjdbcExtendedConnection(final DefaultExtendedDataSource dataSource, final NativeConnection nativeConnection) throws SQLException {
        super(dataSource, nativeConnection);
        // The data source's init enables auto-commit on each native connection; this assertion
        // checks it when assertions are enabled.
        assert nativeConnection.getConnection().getAutoCommit();
    }

    @Override
    protected VjdbcExtendedStatement createExtendedStatement(final DefaultExtendedStatement.NativeStatement stmt) throws SQLException {
        return new VjdbcExtendedStatement(this, stmt);
    }

    @Override
    public String getSchema() {
        return null; // Not supported
    }

    @Override
    public String getCatalog() {
        return null; // Not supported
    }

    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(final String sql,
                                                                    final Consumer<ExtendedPreparedStatement, E> setParameters,
                                                                    final nl.ixvodex.util.function.Runnable<SQLException> onClose) throws SQLException, E {
        // Streams the blob directly from the servlet

        final DefaultExtendedDataSource vjdbcDataSource = ObjectUtils.ignoreCloseable(getDataSource());
        final String url = vjdbcDataSource.getUrl();
        if (!url.startsWith("jdbc:vjdbc:servlet:") || sql.contains("FROM TimeSeries"))
            return super.getBlobInputStream(sql, setParameters, onClose);
        try {
            // The caller's onClose is bound to close, which is marked successful only once the
            // finished BlobInputStream exists, so a failure anywhere before that point leaves it
            // unmarked.
            try (final AutoCloseOnFailure close = new AutoCloseOnFailure(onClose::run)) {

                final DecoratedCommandSink commandSink = ((VirtualConnection) getNativeConnection()).getSink();
                // The UID of this native connection is written as the first field of the request
                // body.
                final Long uid = commandSink.getConnectionUid().getUID();
                // The servlet address is the URL with its 19-character jdbc:vjdbc:servlet: prefix
                // removed.
                final URL servletUrl = new URL(url.substring("jdbc:vjdbc:servlet:".length()));
                final HttpURLConnection con = (HttpURLConnection) servletUrl.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("vjdbc-method", "singleBlobQuery");
                final RequestEnhancer requestEnhancer = ((ServletCommandSinkJdkHttpClient) commandSink.getTargetSink()).getRequestEnhancer();
                // The request enhancer of the driver's servlet sink is applied here as well, so
                // this direct request is modified in the same way as regular driver calls; without
                // one, nothing is added.
                if (requestEnhancer != null) requestEnhancer.enhanceProcessRequest(new RequestModifierJdk(con));
                con.connect();
                // The request body is the connection UID, then the SQL, then the parameters, then
                // -1 as an end marker. The servlet reads it in this order. The body stream is
                // closed when written; the connection is disconnected when writing it fails.
                try (final AutoCloseOnFailure request = new AutoCloseOnFailure(con::disconnect);
                     final ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
                    out.writeLong(uid);
                    out.writeUTF(sql);
                    // The caller's parameter setter writes each parameter into the same object
                    // stream through VjdbcParameterStreamer.
                    setParameters.accept(new VjdbcParameterStreamer(sql, out, this));
                    out.writeInt(-1);
                    out.flush();
                    request.markSuccessful(out);
                }

                // HttpURLConnection ignores connect() on an already connected instance; the
                // response is then read starting with its content length.
                con.connect();
                final long length = con.getContentLengthLong();
                // An empty response is treated as no value: its stream is closed and null is
                // returned.
                if (length == 0) {
                    con.getInputStream().close();
                    return null;
                }
                try (final AutoCloseOnFailure closeStreamOnFailure = new AutoCloseOnFailure(con.getInputStream())) {
                    // The stream uses the response content length, reports each read count to the
                    // data source's read monitor, runs onClose through the connection's onClose,
                    // and passes stream exceptions to an empty handler.
                    return close.markSuccessful(closeStreamOnFailure.markSuccessful(new BlobInputStream(
                            (InputStream) closeStreamOnFailure.get(),
                            length,
                            l -> vjdbcDataSource.getReadMonitor().logBytes(l),
                            () -> onClose(onClose::run),
                            e -> { })));
                }
            }
        } catch (final IOException e) {
            // IO failures of the HTTP exchange reach the caller as SQLException with the
            // IOException as cause.
            throw new SQLException(e);
        }
    }
}
