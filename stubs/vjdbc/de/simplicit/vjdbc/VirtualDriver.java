// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import de.simplicit.vjdbc.servlet.RequestEnhancer;
import de.simplicit.vjdbc.servlet.RequestEnhancerFactory;
import de.simplicit.vjdbc.servlet.ServletCommandSinkJdkHttpClient;
import de.simplicit.vjdbc.servlet.StandInServer;

/**
 * Accepts jdbc:vjdbc:servlet:&lt;http url&gt;,&lt;name&gt;. The StandInServer registered for the
 * http url in this JVM opens the JDBC connection for the name.
 */
public class VirtualDriver implements Driver {
    private static final String SERVLET_PREFIX = "jdbc:vjdbc:servlet:";

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        final int comma = url.lastIndexOf(',');
        final String servletUrl = url.substring(SERVLET_PREFIX.length(), comma);
        final StandInServer server = StandInServer.get(servletUrl);
        // Worded as the failure of an HTTP connect, which is what a client of a stopped server
        // sees.
        if (server == null)
            throw new SQLException("Connection refused: no vjdbc stand-in server at " + servletUrl);

        RequestEnhancer requestEnhancer = null;
        final String factory = info.getProperty("vjdbc.servlet.request_enhancer_factory");
        if (factory != null)
            try {
                requestEnhancer = ((RequestEnhancerFactory) Class.forName(factory).getDeclaredConstructor().newInstance()).create();
            } catch (final ReflectiveOperationException e) {
                throw new SQLException("Can not create request enhancer factory " + factory, e);
            }
        return server.open(url.substring(comma + 1), info, new ServletCommandSinkJdkHttpClient(requestEnhancer));
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(SERVLET_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
