package nl.ixvodex.sql;

/**
 * The connections a database server reports, with the most connections (or processes) it allows.
 */
public class ServerConnectionInfos
{
    private final ServerConnectionInfo[] infos;
    private final int maxConnections;

    public ServerConnectionInfos(ServerConnectionInfo[] infos, int maxConnections)
    {
        this.infos = infos;
        this.maxConnections = maxConnections;
    }

    public ServerConnectionInfo[] getInfos()
    {
        return infos;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }
}
