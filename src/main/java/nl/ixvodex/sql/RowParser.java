/*
 * Callback that turns the current result set row into one value.
 */
package nl.ixvodex.sql;

public interface RowParser<T> {
    T parseRow(ExtendedResultSet resultSet) throws Exception;
}
