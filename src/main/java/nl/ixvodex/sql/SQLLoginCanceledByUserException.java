/*
 * Signals a login aborted by the user rather than a database error.
 */
package nl.ixvodex.sql;

import java.sql.SQLException;

public class SQLLoginCanceledByUserException extends SQLException
{
    public SQLLoginCanceledByUserException(String reason)
    {
        super(reason);
    }
}
