/*
 * Callback that binds values from formatData onto a prepared statement.
 */
package nl.ixvodex.sql;

public interface ParameterSetter<T> {
    void setParameters(ExtendedPreparedStatement ps, T formatData) throws Exception;
}
