// Stand-in for the vjdbc client, not the real vjdbc library: written only from the callers in
// nl.ixvodex.sql.vjdbc, for use with StandInServer in the same JVM.
package de.simplicit.vjdbc.command;

import de.simplicit.vjdbc.servlet.ServletCommandSinkJdkHttpClient;

/**
 * The side of a VirtualConnection that talks to the server: the uid of the connection on the
 * server and the sink that sends the requests.
 */
public class DecoratedCommandSink {
    private final ConnectionUid connectionUid;
    private final ServletCommandSinkJdkHttpClient targetSink;

    public DecoratedCommandSink(final long uid, final ServletCommandSinkJdkHttpClient targetSink) {
        this.connectionUid = new ConnectionUid(uid);
        this.targetSink = targetSink;
    }

    public ConnectionUid getConnectionUid() {
        return connectionUid;
    }

    public ServletCommandSinkJdkHttpClient getTargetSink() {
        return targetSink;
    }

    /**
     * Identifies a connection on the server.
     */
    public static final class ConnectionUid {
        private final long uid;

        ConnectionUid(final long uid) {
            this.uid = uid;
        }

        public Long getUID() {
            return uid;
        }
    }
}
