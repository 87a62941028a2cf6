// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.servlet;

import java.net.HttpURLConnection;

/**
 * What a RequestEnhancer may change on a request to the servlet: its headers.
 */
public class RequestModifierJdk {
    private final HttpURLConnection connection;

    public RequestModifierJdk(final HttpURLConnection connection) {
        this.connection = connection;
    }

    public void addRequestProperty(final String key, final String value) {
        connection.addRequestProperty(key, value);
    }
}
