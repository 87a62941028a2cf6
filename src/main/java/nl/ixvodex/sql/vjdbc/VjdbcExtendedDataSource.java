/*
 * Data source that pools VJDBC connections through one VirtualDriver shared by all instances. Each
 * native connection is opened with client properties, an optional request enhancer factory and the
 * credentials, then put in auto-commit mode, which VjdbcExtendedConnection and keepAlive both
 * assert. For servlet URLs, keepAlive posts the connection UID straight to the servlet.
 * isRecoverableThrowable extends the superclass test with HTTP and network failure messages.
 */
package nl.ixvodex.sql.vjdbc;

import de.simplicit.vjdbc.VirtualConnection;
import de.simplicit.vjdbc.VirtualDriver;
import de.simplicit.vjdbc.servlet.RequestEnhancerFactory;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.sql.ServerTime;
import nl.ixvodex.sql.TableModificationTimes;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.io.AutoCloseOnFailure;

public class VjdbcExtendedDataSource extends DefaultExtendedDataSource {
    /**
     * A single static VirtualDriver is handed to the superclass by every instance of this class.
     */
    private static final Driver DRIVER = new VirtualDriver();

    /**
     * May be null, in which case no request enhancer factory property is passed to the driver.
     */
    private final Class<? extends RequestEnhancerFactory> requestEnhancerFactoryClass;

    public VjdbcExtendedDataSource(final UrlUserPassword urlUserPassword,
                                   final String applicationName,
                                   final ServerTime serverTime,
                                   final TableModificationTimes tableModificationTimes,
                                   final BiFunction<ExtendedConnection, String, String, Exception> sqlPreprocessor,
                                   final int connectionCount,
                                   final boolean allowEventDispatchThreadConnection,
                                   final boolean validateOnReturnToPool,
                                   final Class<? extends RequestEnhancerFactory> requestEnhancerFactoryClass,
                                   final ExtendedDataSource local) throws SQLException {
        super(DRIVER,
                urlUserPassword,
                "",
                sqlPreprocessor,
                TriFunction.NULL,
                "Vjdbc",
                serverTime,
                tableModificationTimes,
                connectionCount,
                allowEventDispatchThreadConnection,
                validateOnReturnToPool,
                local);
        // createNativeConnection reads this field, so it is assigned before initConnections; the
        // source is added to DATA_SOURCES and the monitor thread started only after that.
        this.requestEnhancerFactoryClass = requestEnhancerFactoryClass;
        initConnections();
        DATA_SOURCES.add(this);

        startMonitorThread();
    }

    @Override
    protected VjdbcExtendedConnection createExtendedConnection(final NativeConnection nativeConnection) throws SQLException {
        return new VjdbcExtendedConnection(this, nativeConnection);
    }

    @Override
    protected Connection createNativeConnection(final Timeout timeout, final UserPassword userPassword) throws SQLException {
        final Properties properties = new Properties();
        CollectionUtils.extend(properties, "applicationName", applicationName);
        CollectionUtils.extend(properties, "hostName", SystemUtils.HOST_NAME);
        // With keep alive off in the driver properties, keepAlive below posts its own request to
        // the servlet instead.
        CollectionUtils.extend(properties, "keepAlive", "false"); // Keep alive not supported by VirtualConnection
        if (requestEnhancerFactoryClass != null)
            CollectionUtils.extend(properties,
                    "vjdbc.servlet.request_enhancer_factory", requestEnhancerFactoryClass.getName());
        userPassword.addTo(properties);
        // The driver connection is marked successful only after init has enabled auto-commit on
        // it, so an exception from init leaves it unmarked within the AutoCloseOnFailure.
        try (final AutoCloseOnFailure close = new AutoCloseOnFailure(driverInstance.connect(urlUserPassword.getUrl(), properties))) {
            return close.markSuccessful(con -> init(con));
        }
    }

    private static void init(final Connection con) throws SQLException {
        // Auto-commit on is the state asserted by VjdbcExtendedConnection's constructor and by
        // keepAlive.
        con.setAutoCommit(true);
    }

    @Override
    public boolean isBlobInline() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "vjdbc";
    }

    @Override
    public void keepAlive(final Connection connection) throws SQLException {
        assert connection.getAutoCommit();

        final String url = getUrl();
        if (!url.startsWith("jdbc:vjdbc:servlet:"))
            return; // Keep alive is only sent to a servlet URL

        try {
            // The UID of the virtual connection being kept alive is the only field of the request
            // body, written as a long.
            final Long uid = ((VirtualConnection) connection).getSink().getConnectionUid().getUID();

            final HttpURLConnection con = (HttpURLConnection) new URL(url.substring("jdbc:vjdbc:servlet:".length())).openConnection();
            try {
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("vjdbc-method", "keepAlive");
                con.connect();
                final ObjectOutputStream out = ObjectUtils.ignoreCloseable(new ObjectOutputStream(con.getOutputStream()));
                out.writeLong(uid);
                out.flush();

                con.connect();
                // The response is read as one serialized object: an SQLException from the servlet
                // is thrown as is, and any other object counts as success.
                final Object response = ObjectUtils.ignoreCloseable(new ObjectInputStream(con.getInputStream())).readObject();
                if (response instanceof SQLException)
                    throw (SQLException) response;
            } finally {
                // Disconnect runs on every path, including when the response carries an exception.
                con.disconnect();
            }
        } catch (final SQLException e) {
            // SQLExceptions, including one sent back by the servlet, pass through unchanged;
            // anything else, such as an IOException or a ClassNotFoundException from readObject,
            // is wrapped with its message kept.
            throw e;
        } catch (final Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }


    @Override
    public boolean isRecoverableThrowable(final Throwable throwable) {
        if (super.isRecoverableThrowable(throwable))
            return true;

        if (oneNativeConnectionSuccessfullyCreated && // Only do this when a previous connect succeeded. Otherwise this message is not recoverable (e.g. DB name wrong, DB not available, etc.)
                ExceptionUtils.messageContains(throwable, "Server returned HTTP response code: 400"))
            return true;


        // Transient network and server failures are matched by message substring: refused or
        // timed-out connections, socket and routing errors, SSL shutdowns, and HTTP 408, 502, 503
        // and 504 (request timeout, bad gateway, service unavailable, gateway timeout).
        return ExceptionUtils.messageContainsAnyOf(throwable, new String[]{
                "Connection refused",
                "Read timed out",
                "Connection timed out",
                "SocketException",
                "NoRouteToHostException",
                "Server returned HTTP response code: 408",
                "Server returned HTTP response code: 502",
                "Server returned HTTP response code: 503",
                "Server returned HTTP response code: 504",
                "SSL peer shut down incorrectly",
                "Received fatal alert: internal_error"});
    }
}
