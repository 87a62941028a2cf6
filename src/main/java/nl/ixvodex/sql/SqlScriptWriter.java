/*
 * Generates CREATE TABLE statements from JDBC result set metadata and prints them through the
 * inherited PrintWriter methods. writeCreateTables gets the connection's table names from
 * SqlUtils, runs a one-row SELECT * on each table and passes that query's metadata to
 * writeCreateTable. writeCreateTable writes one column per line, with the type from
 * getSqlColumnType. The writer wraps any Writer or opens a buffered file of its own; the file is
 * kept only so toString can name it.
 */
package nl.ixvodex.sql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Dumps database table structure to Sql file
 */
public final class SqlScriptWriter extends PrintWriter {

    // Fields -------------------------------------------------------------------------------------

    private final File file;

    // Constructors -------------------------------------------------------------------------------

    public SqlScriptWriter(final Writer out) {
        super(out);
        // Null marks a writer with no backing file, and toString checks for it.
        this.file = null;
    }

    public SqlScriptWriter(final File file) throws IOException {
        // FileWriter creates or truncates the file here, so an unopenable file fails the
        // constructor with IOException.
        super(new BufferedWriter(new FileWriter(file)));
        this.file = file;
    }

    // Public -------------------------------------------------------------------------------------

    public void writeCreateTables(final Connection connection) throws SQLException {
        for (String tableName : SqlUtils.getTableNames(connection)) {
            // A table name with a space is wrapped in square brackets so that the SELECT parses
            // it; the bracketed form is also the name written after CREATE TABLE.
            if (tableName.indexOf(' ') != -1) {
                tableName = '[' + tableName + ']';
            }

            try (Statement statement = connection.createStatement()) {
                // Only the metadata is needed, so at most one row is fetched per table.
                statement.setMaxRows(1);
                try (ResultSet resultSet = statement.executeQuery(String.format("SELECT * FROM %s", tableName))) {
                    // Statement and result set close before the next table; an SQLException on any
                    // table ends the whole loop.
                    writeCreateTable(resultSet.getMetaData(), tableName);
                }
            }

        }
    }

    public void writeCreateTable(final ResultSetMetaData metaData, final String tableName) throws SQLException {
        println("CREATE TABLE " + tableName + '(');

        final int rsmdColumnCount = metaData.getColumnCount();

        for (int i = 1; i <= rsmdColumnCount; ++i) {
            String columnName = metaData.getColumnName(i);
            // Column names with a space are quoted with double quotes, unlike table names, which
            // get brackets.
            if (columnName.contains(" ")) {
                columnName = '"' + columnName + '"';
            }

            final String columnType = getSqlColumnType(i, metaData);

            print("    " + columnName + " " + columnType);

            // The last column gets no trailing comma, so three columns give two commas.
            if (i == rsmdColumnCount) {
                println();
            } else {
                println(",");
            }
        }

        println(')');
    }

    // Private ------------------------------------------------------------------------------------

    private static String getSqlColumnType(final int columnIndex, final ResultSetMetaData metaData) throws SQLException {
        final String typeName = metaData.getColumnTypeName(columnIndex);

        // Only VARCHAR columns get a length, taken from the display size, for example VARCHAR(40);
        // every other type is written as its bare type name.
        if (metaData.getColumnType(columnIndex) == Types.VARCHAR) {
            return typeName + '(' + metaData.getColumnDisplaySize(columnIndex) + ')';
        } else {
            return typeName;
        }
    }

    // Overrides java.lang.Object -----------------------------------------------------------------

    @Override
    public String toString() {
        return file == null ? super.toString() : file.toString();
    }
}
