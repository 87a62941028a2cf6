/*
 * Holds an immutable snapshot of one server-side connection: where it comes from, who owns it, its
 * state, its last SQL and how long it has waited or idled. Values are fixed at construction and
 * only read back through the getters or toString.
 */
package nl.ixvodex.sql;

import java.util.Date;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;

public class ServerConnectionInfo
{
    /**
     * IDLE switches the toString wording to inactive time; ACTIVE and LOCKED both read as waiting
     * time.
     */
    public enum State
    {
        IDLE, ACTIVE, LOCKED
    }
    public static final Clasz<ServerConnectionInfo> clasz = Clasz.get(ServerConnectionInfo.class);
    /**
     * Epoch milliseconds, since toString turns it into a java.util.Date.
     */
    private final long creationTime;
    private final String hostName;
    private final String catalog;
    private final String applicationName;
    private final String userName;
    private final String osUserName;
    /**
     * A span in milliseconds; toString reports it as time inactive for an IDLE connection and as
     * time spent waiting otherwise.
     */
    private final long currentWaitMillis;
    private final State state;
    private final String lastSql;

    public ServerConnectionInfo(long creationTime, String hostName, String catalog, String applicationName, String userName, String osUserName, long currentWaitMillis, State state, String sql)
    {
        this.creationTime = creationTime;
        this.hostName = hostName;
        this.catalog = catalog;
        this.applicationName = applicationName;
        this.userName = userName;
        this.osUserName = osUserName;
        this.currentWaitMillis = currentWaitMillis;
        this.state = state;
        lastSql = sql;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getOsUserName()
    {
        return osUserName;
    }

    public long getCurrentWaitMillis()
    {
        return currentWaitMillis;
    }

    public State getState()
    {
        return state;
    }

    public String getLastSql()
    {
        return lastSql;
    }

    @Override
    public String toString()
    {
        // The catalog is left out of this text; the wait span is formatted by
        // DateUtils.formatTimeSpanMillis.
        return "creation time:" + new Date(creationTime) +
                ", host name:'" + hostName + '\'' +
                ", application name:'" + applicationName + '\'' +
                ", user name='" + userName + '\'' +
                ", os user name='" + osUserName + '\'' +
                ", state='" + state + '\'' +
                ", lastSql='" + lastSql + '\'' +
                (state == State.IDLE ? ", inactive for=" : ", waiting for=") + DateUtils.formatTimeSpanMillis(currentWaitMillis);
    }
}
