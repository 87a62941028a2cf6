/*
 * Gives a broken unique constraint its own SQLIntegrityConstraintViolationException subtype, so
 * duplicate-key failures can be caught on their own. Every constructor hands its arguments
 * straight to the matching superclass constructor and adds no state.
 */
package nl.ixvodex.sql;

import java.sql.SQLIntegrityConstraintViolationException;

/**
 * An exception that provides information on a unique constraint.
 */
public class SQLUniqueConstraintViolationException extends SQLIntegrityConstraintViolationException
{

    public SQLUniqueConstraintViolationException()
    {
        super();
    }

    public SQLUniqueConstraintViolationException(String reason)
    {
        super(reason);
    }

    public SQLUniqueConstraintViolationException(String reason, String SQLState)
    {
        super(reason, SQLState);
    }

    /**
     * vendorCode is the database-specific error number, kept next to the portable SQLState.
     */
    public SQLUniqueConstraintViolationException(String reason, String sqlState, int vendorCode)
    {
        super(reason, sqlState, vendorCode);
    }

    public SQLUniqueConstraintViolationException(Throwable cause)
    {
        super(cause);
    }

    public SQLUniqueConstraintViolationException(String reason, Throwable cause)
    {
        super(reason, cause);
    }

    public SQLUniqueConstraintViolationException(String reason, String sqlState, Throwable cause)
    {
        super(reason, sqlState, cause);
    }

    public SQLUniqueConstraintViolationException(String reason, String sqlState, int vendorCode, Throwable cause)
    {
        super(reason, sqlState, vendorCode, cause);
    }

}
