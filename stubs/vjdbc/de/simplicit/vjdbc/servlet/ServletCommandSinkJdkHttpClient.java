// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.servlet;

/**
 * Sink of a servlet URL. It only keeps the request enhancer that every request to the servlet
 * goes through.
 */
public class ServletCommandSinkJdkHttpClient {
    private final RequestEnhancer requestEnhancer;

    public ServletCommandSinkJdkHttpClient(final RequestEnhancer requestEnhancer) {
        this.requestEnhancer = requestEnhancer;
    }

    /**
     * Null when no request enhancer factory was configured.
     */
    public RequestEnhancer getRequestEnhancer() {
        return requestEnhancer;
    }
}
