/*
 * Signals an SQL operation that ran out of time, optionally wrapping the underlying cause.
 */
package nl.ixvodex.sql;

import java.sql.SQLException;

public class SQLTimeOutException extends SQLException
{
    public SQLTimeOutException(String reason)
    {
        super(reason);
    }

    public SQLTimeOutException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
