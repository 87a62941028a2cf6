/*
 * Supplies a long time value through get; update receives a connection and by default does
 * nothing.
 */
package nl.ixvodex.sql;

import java.sql.SQLException;

public interface ServerTime
{
    long get();

    default void update(ExtendedConnection connection) throws SQLException {}
}
