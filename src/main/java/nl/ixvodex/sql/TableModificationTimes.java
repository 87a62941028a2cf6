/*
 * Declares the operations a connection uses to track and refresh per-table modification times,
 * covering table creation, touching tables, commits, validity, invalidation, reset and refresh.
 */
package nl.ixvodex.sql;

import java.sql.SQLException;

public interface TableModificationTimes {

    void afterTableCreated(String metaTableName);

    long getModificationTime(ExtendedConnection connection, String metaTableName) throws SQLException;

    void touchTableModificationTimes(ExtendedConnection connection, String[] namesToUpdate) throws SQLException;

    void afterCommit(ExtendedConnection connection, String[] namesToUpdate) throws SQLException;

    void reset();

    boolean isValid(ExtendedConnection connection);

    void invalidate();

    void refresh(ExtendedConnection connection) throws SQLException;
}
