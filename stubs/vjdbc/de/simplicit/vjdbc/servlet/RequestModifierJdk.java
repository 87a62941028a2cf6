// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.servlet;

import java.net.HttpURLConnection;

/**
 * The request to the servlet, handed to a RequestEnhancer.
 */
public class RequestModifierJdk {
    public RequestModifierJdk(final HttpURLConnection connection) {
    }
}
