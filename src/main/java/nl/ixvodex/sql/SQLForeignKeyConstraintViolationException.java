/*
 * Gives a broken foreign key its own SQLIntegrityConstraintViolationException subtype, so callers
 * can catch it apart from other integrity errors. Each constructor passes its arguments unchanged
 * to the matching superclass constructor, so reason, SQLState, vendor code and cause behave
 * exactly as in the JDBC base class.
 */
package nl.ixvodex.sql;

import java.sql.SQLIntegrityConstraintViolationException;

/**
 * An exception that provides information on a foreign key constraint.
 */
public class SQLForeignKeyConstraintViolationException extends SQLIntegrityConstraintViolationException
{

    public SQLForeignKeyConstraintViolationException()
    {
        super();
    }

    public SQLForeignKeyConstraintViolationException(String reason)
    {
        super(reason);
    }

    public SQLForeignKeyConstraintViolationException(String reason, String SQLState)
    {
        super(reason, SQLState);
    }

    /**
     * vendorCode is the database-specific error number, kept next to the portable SQLState.
     */
    public SQLForeignKeyConstraintViolationException(String reason, String sqlState, int vendorCode)
    {
        super(reason, sqlState, vendorCode);
    }

    public SQLForeignKeyConstraintViolationException(Throwable cause)
    {
        super(cause);
    }

    public SQLForeignKeyConstraintViolationException(String reason, Throwable cause)
    {
        super(reason, cause);
    }

    public SQLForeignKeyConstraintViolationException(String reason, String sqlState, Throwable cause)
    {
        super(reason, sqlState, cause);
    }

    public SQLForeignKeyConstraintViolationException(String reason, String sqlState, int vendorCode, Throwable cause)
    {
        super(reason, sqlState, vendorCode, cause);
    }

}
