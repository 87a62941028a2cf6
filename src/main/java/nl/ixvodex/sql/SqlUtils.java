/*
 * Static helpers for JDBC work: they classify java.sql.Types codes, read catalog metadata (table
 * and view names, primary keys, column and table existence), pick table and parameter names out of
 * SQL text, load and cache driver instances, load CSV data into a new database through an
 * in-memory dBase conversion, estimate row sizes, copy rows into named-parameter statements and
 * split credentials out of JDBC URLs. The type classifiers drive copyField, which copyRow calls
 * once per statement parameter, and getFieldSize feeds the row-size and dynamic-column estimates.
 * The name and existence lookups that take a data source open a new connection per attempt and
 * retry while SQLRecoverableException is thrown. Shared static state is the driver cache plus the
 * two reflective handles that getDriver fills lazily.
 */
package nl.ixvodex.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import nl.ixvodex.sql.dbase.DBaseResultSet;
import nl.ixvodex.sql.firebird.FirebirdExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;
import nl.ixvodex.sql.oracle.OracleExtendedDataSource;
import nl.ixvodex.sql.postgresql.PostgreSqlExtendedDataSource;
import nl.ixvodex.sql.sqlserver.SqlServerExtendedDataSource;
import nl.ixvodex.sql.vjdbc.VjdbcExtendedStatement;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.BinDirClassLoader;
import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Index;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UnmodifiableList;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.io.AutoCloseOnFailure;
import nl.ixvodex.util.io.DBaseFileReader;
import nl.ixvodex.util.io.DBaseUtils;
import nl.ixvodex.util.text.Translator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and the private constructor prevents instances, so the class acts only as
 * a namespace.
 */
public final class SqlUtils {

    /**
     * A formatter logger, so the messages below use String.format patterns such as %s and %tc
     * rather than {} placeholders.
     */
    private static final Logger log = LogManager.getFormatterLogger();

    /**
     * An INSERT that ends with its column list; every statement is matched when it is prepared.
     */
    private static final Pattern INSERT_WITHOUT_VALUES = Pattern.compile("INSERT\\s+(?i:INTO\\s+)?[^\\s(]+\\s*\\([^)]*\\)\\s*");

    /**
     * Holds one driver instance per driver class when the class loader is not a BinDirClassLoader.
     * loadDriver fills it with computeIfAbsent, so repeated loads of the same class return the
     * same object. It is a plain HashMap shared by all callers.
     */
    private static final Map<Class<? extends Driver>, Driver> LOADED_DRIVERS = new HashMap<Class<? extends Driver>, Driver>();
    /**
     * The bounds come from DateUtils.getTime, and the end lies 1000 ms before the instant returned
     * for (10000, 1, 1). copyField clamps timestamps into the Period reported by the destination
     * data source, and this constant is a Period of that kind.
     */
    public static final Period FIREBIRD_SUPPORTED_TIMESTAMP_PERIOD = new Period(DateUtils.getTime(1, 1, 3), DateUtils.getTime(10000, 1, 1) - 1000L);

    private SqlUtils() {
    }

    /**
     * True only for the nine integer, decimal and floating-point codes; BIT and BOOLEAN count as
     * non-numeric here. Codes absent from both lists, for example ARRAY or
     * TIMESTAMP_WITH_TIMEZONE, reach the default and also give false, so only the first group
     * decides the result.
     */
    public static boolean isNumericColumn(int columnType) {
        switch (columnType) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
                return true;

            case Types.BIT:
            case Types.BLOB:
            case Types.BINARY:
            case Types.BOOLEAN:
            case Types.CHAR:
            case Types.CLOB:
            case Types.DATE:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.JAVA_OBJECT:
            case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.NULL:
            case Types.NCHAR:
            case Types.NCLOB:
            case Types.NVARCHAR:
            case Types.OTHER:
            case Types.REF:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.VARBINARY:
            case Types.VARCHAR:
                return false;

            default:
                return false;
        }
    }

    /**
     * Unlike isNumericColumn, BIT counts as an integer here while BOOLEAN does not. NUMERIC gives
     * false even when its scale is 0; copyField checks that case itself, so such columns are still
     * bound with setLong.
     */
    public static boolean isIntegerColumn(int columnType) {
        switch (columnType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIT:
                return true;

            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.BINARY:
            case Types.BOOLEAN:
            case Types.BLOB:
            case Types.CHAR:
            case Types.CLOB:
            case Types.DATALINK:
            case Types.DATE:
            case Types.DISTINCT:
            case Types.JAVA_OBJECT:
            case Types.NULL:
            case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NCLOB:
            case Types.NVARCHAR:
            case Types.OTHER:
            case Types.REF:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.VARBINARY:
            case Types.VARCHAR:
                return false;

            default:
                return false;
        }
    }

    /**
     * Only the four byte-valued codes give true; CLOB and NCLOB are character data and belong to
     * isTextColumn instead.
     */
    public static boolean isBinaryColumn(int columnType) {
        switch (columnType) {
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BINARY:
                return true;

            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.CHAR:
            case Types.CLOB:
            case Types.DATE:
            case Types.DATALINK:
            case Types.DISTINCT:
            case Types.JAVA_OBJECT:
            case Types.NULL:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NCLOB:
            case Types.NVARCHAR:
            case Types.OTHER:
            case Types.REF:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.VARCHAR:
                return false;

            default:
                return false;
        }
    }

    /**
     * DATE, TIME and TIMESTAMP give true. TIME_WITH_TIMEZONE and TIMESTAMP_WITH_TIMEZONE are not
     * listed and fall to the default false, so copyField does not treat them as timestamps.
     */
    public static boolean isTimestampColumn(int columnType) {
        switch (columnType) {
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.DATE:
                return true;

            case Types.BIGINT:
            case Types.BINARY:
            case Types.BIT:
            case Types.BLOB:
            case Types.BOOLEAN:
            case Types.CHAR:
            case Types.CLOB:
            case Types.DATALINK:
            case Types.DECIMAL:
            case Types.DISTINCT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.JAVA_OBJECT:
            case Types.NULL:
            case Types.NUMERIC:
            case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NCLOB:
            case Types.NVARCHAR:
            case Types.OTHER:
            case Types.REAL:
            case Types.REF:
            case Types.ROWID:
            case Types.SMALLINT:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.TINYINT:
            case Types.VARBINARY:
            case Types.VARCHAR:
                return false;

            default:
                return false;
        }
    }

    /**
     * Covers fixed, variable and long character types in both plain and national forms, plus the
     * two character LOBs. getMaxRowSize relies on this to decide whether a variable-length column
     * can be bounded by its precision.
     */
    public static boolean isTextColumn(int columnType) {
        switch (columnType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return true;

            case Types.BIGINT:
            case Types.BINARY:
            case Types.BIT:
            case Types.BLOB:
            case Types.BOOLEAN:
            case Types.DATALINK:
            case Types.DECIMAL:
            case Types.DISTINCT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.JAVA_OBJECT:
            case Types.NULL:
            case Types.NUMERIC:
            case Types.LONGVARBINARY:
            case Types.OTHER:
            case Types.REAL:
            case Types.REF:
            case Types.ROWID:
            case Types.SMALLINT:
            case Types.SQLXML:
            case Types.STRUCT:
            case Types.TINYINT:
            case Types.VARBINARY:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return false;

            default:
                return false;
        }
    }

    /**
     * Names of ordinary tables in the connection's current catalog and schema; getViewNames does
     * the same for views.
     */
    public static String[] getTableNames(Connection connection) throws SQLException {
        return getNames(connection, "TABLE");
    }

    public static String[] getViewNames(Connection connection) throws SQLException {
        return getNames(connection, "VIEW");
    }

    /**
     * Asks DatabaseMetaData.getTables for a single table type and any name (a null pattern),
     * limited to the connection's current catalog and schema. It collects column 3, which JDBC
     * defines as TABLE_NAME. ThreadUtils.checkInterrupted runs before the query, for every row and
     * again before a SQLException is rethrown, so its outcome is reached before the SQL error
     * propagates. An empty schema gives an empty array.
     */
    private static String[] getNames(Connection connection, String type) throws SQLException {
        ThreadUtils.checkInterrupted();
        ArrayBuilder<String> builder = Clasz.strings.newArrayBuilder();
        try (ResultSet set = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), null, new String[]{type})) {
            while (set.next()) {
                ThreadUtils.checkInterrupted();
                builder.add(set.getString(3));
            }
        } catch (SQLException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        }
        return builder.build();
    }

    /**
     * Opens a fresh connection for every attempt and loops again whenever SQLRecoverableException
     * escapes, with no limit on attempts and no pause between them. Any other exception is wrapped
     * in a new SQLException, including a plain SQLException or a failure while closing the
     * connection.
     */
    public static String[] getTableNames(ExtendedDataSource dataSource) throws SQLException {
        while (true) {
            try {
                try (ExtendedConnection connection = dataSource.getConnection()) {
                    return getTableNames(connection);
                }
            } catch (SQLRecoverableException e) {
                log.debug("Retry on SQLRecoverableException %s", e.getMessage());
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Same retry and wrapping rules as getTableNames(ExtendedDataSource), applied to view names.
     */
    public static String[] getViewNames(ExtendedDataSource dataSource) throws SQLException {
        while (true) {
            try {
                try (ExtendedConnection connection = dataSource.getConnection()) {
                    return getViewNames(connection);
                }
            } catch (SQLRecoverableException e) {
                log.debug("Retry on SQLRecoverableException %s", e.getMessage());
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Upper-cases with the default locale, so names that differ only in case collapse into one
     * entry.
     */
    public static Set<String> getUpperCaseTableNames(Connection connection) throws SQLException {
        String[] names = getTableNames(connection);
        Set<String> set = new HashSet<String>(names.length);
        for (String name : names)
            set.add(name.toUpperCase());
        return set;
    }

    /**
     * Reads the primary-key rows for one table and orders the column names by KEY_SEQ, which JDBC
     * numbers from 1. The rows arrive in whatever order the driver picks. When the collected
     * sequence numbers are not ascending, each name is placed at index KEY_SEQ - 1. Example: rows
     * (code, 2) and (id, 1) give indexes [1, 0] and the result [id, code]. A KEY_SEQ outside
     * 1..row count throws ArrayIndexOutOfBoundsException, and a table without a key gives an empty
     * array.
     */
    public static String[] getPrimaryKeys(Connection connection, String tableName) throws SQLException {
        ThreadUtils.checkInterrupted();
        ArrayBuilder<String> nameBuilder = Clasz.strings.newArrayBuilder();
        IntArrayBuilder indexBuilder = Clasz.ints.newArrayBuilder();
        try (ResultSet set = connection.getMetaData().getPrimaryKeys(
                connection.getCatalog(), connection.getSchema(), tableName)) {
            while (set.next()) {
                ThreadUtils.checkInterrupted();
                String columnName = set.getString("COLUMN_NAME");
                int columnIndex = set.getInt("KEY_SEQ") - 1;
                indexBuilder.add(columnIndex);
                nameBuilder.add(columnName);
            }
        }
        String[] names = nameBuilder.build();
        int[] indexes = indexBuilder.build();
        if (!IntArrayUtils.isAscending(indexes)) {
            String[] orderedNames = Clasz.strings.newArray(names.length);
            int i = 0;
            for (int ni : indexes)
                orderedNames[ni] = names[i++];
            return orderedNames;
        }

        return names;
    }

    /**
     * Pulls the table name from four statement kinds, matched case-insensitively after trimming,
     * with each keyword followed by a space. INSERT takes the text between "INTO " and the first
     * "(", so "INSERT INTO orders (a, b) VALUES (?, ?)" gives "orders". UPDATE takes the text
     * before the first " SET". SELECT and DELETE take the first space-delimited word after the
     * first " FROM ". A missing keyword or bracket, or any other statement kind, gives null.
     */
    public static String getSqlStatementTableName(String sql) {
        sql = sql.trim();
        String tableName;
        if (TextUtils.startsWithIgnoreCase(sql, "INSERT ")) {
            int intoIndex = TextUtils.indexOfIgnoreCase(sql, "INTO ", "INSERT ".length());
            if (intoIndex == -1)
                return null;
            int tableStartIndex = intoIndex + "INTO ".length();
            int bracketIndex = sql.indexOf('(', tableStartIndex);
            if (bracketIndex == -1)
                return null;
            return sql.substring(tableStartIndex, bracketIndex).trim();
        }
        if (TextUtils.startsWithIgnoreCase(sql, "UPDATE ")) {
            int tableStartIndex = "UPDATE ".length();
            int setIndex = TextUtils.indexOfIgnoreCase(sql, " SET", tableStartIndex);
            if (setIndex == -1)
                return null;
            return sql.substring(tableStartIndex, setIndex).trim();
        }
        if (TextUtils.startsWithIgnoreCase(sql, "SELECT ")) {
            int fromIndex = TextUtils.indexOfIgnoreCase(sql, " FROM ", "SELECT ".length());
            if (fromIndex == -1)
                return null;
            tableName = sql.substring(fromIndex + " FROM ".length()).trim();

            // Only a space ends the name, so "SELECT a FROM t WHERE x = 1" gives "t", while a
            // comma, tab or line break directly after the name stays in the result.
            int spaceIndex = tableName.indexOf(' ');
            if (spaceIndex == -1)
                return tableName;
            return tableName.substring(0, spaceIndex);
        }
        if (TextUtils.startsWithIgnoreCase(sql, "DELETE ")) {
            // The search starts at "DELETE".length(), which is 6, rather than 7, so that " FROM "
            // can match the space directly after the keyword. In "DELETE FROM t WHERE id = 1" it
            // is found at 6 and the result is "t".
            int fromIndex = TextUtils.indexOfIgnoreCase(sql, " FROM ", "DELETE".length());
            if (fromIndex == -1)
                return null;
            tableName = sql.substring(fromIndex + " FROM ".length()).trim();

            int spaceIndex = tableName.indexOf(' ');
            if (spaceIndex == -1)
                return tableName;
            return tableName.substring(0, spaceIndex);
        }
        return null;
    }

    /**
     * Compares getColumnName, not the label, ignoring case; JDBC column indexes run from 1 to the
     * column count.
     */
    public static boolean columnExists(ResultSetMetaData metaData, String columnName) throws SQLException {
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++)
            if (metaData.getColumnName(i).equalsIgnoreCase(columnName))
                return true;

        return false;
    }

    /**
     * Retries with a new connection for each SQLRecoverableException, without limit. Other
     * SQLExceptions propagate as thrown, not wrapped as in getTableNames(ExtendedDataSource).
     */
    public static boolean columnExists(DataSource dataSource, String tableName, String columnName) throws SQLException {
        while (true) {
            try {
                try (Connection connection = dataSource.getConnection()) {
                    return columnExists(connection, tableName, columnName);
                }
            } catch (SQLRecoverableException e) {
                log.debug("Retry on SQLRecoverableException %s", e.getMessage());
            }
        }
    }

    public static boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return columnExists(statement, tableName, columnName);
        }
    }

    /**
     * The predicate 1 = 2 is never true, so the query returns no rows and only its metadata is
     * used. tableName is formatted into the statement text as given, and a table that does not
     * exist surfaces as the driver's SQLException rather than as false.
     */
    public static boolean columnExists(Statement statement, String tableName, String columnName) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery(String.format("SELECT * FROM %s WHERE 1 = 2", tableName))) {
            return columnExists(resultSet.getMetaData(), columnName);
        }
    }

    /**
     * Same unbounded retry on SQLRecoverableException as columnExists(DataSource, ...).
     */
    public static boolean tableOrViewExists(DataSource dataSource, String tableName) throws SQLException {
        while (true) {
            try {
                try (Connection connection = dataSource.getConnection()) {
                    return tableOrViewExists(connection, tableName);
                }
            } catch (SQLRecoverableException e) {
                log.debug("Retry on SQLRecoverableException %s", e.getMessage());
            }
        }
    }

    /**
     * Scans every table and view of the current catalog and schema, comparing TABLE_NAME
     * case-insensitively, and stops at the first match. The cost grows with the number of tables,
     * since no name pattern is passed to getTables.
     */
    public static boolean tableOrViewExists(Connection connection, String tableName) throws SQLException {
        ThreadUtils.checkInterrupted();
        try (ResultSet set = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), null, new String[]{"TABLE", "VIEW"})) {
            while (set.next()) {
                ThreadUtils.checkInterrupted();
                if (tableName.equalsIgnoreCase(set.getString(3)))
                    return true;
            }
            return false;
        }
    }

    /**
     * Derives host and port from a JDBC URL, using a default port for each URL kind when none is
     * given. The whole URL is lower-cased first, so the prefix checks ignore case and the host
     * comes back lower-case. Any failure is rethrown as a SQLException naming the original URL,
     * including a non-numeric port, a URI syntax error or a null host rejected by
     * InetSocketAddress. The InetSocketAddress constructor tries to resolve the host name.
     */
    public static InetSocketAddress getSocketAddress(String jdbcUrl) throws SQLException {
        try {
            String url = jdbcUrl.toLowerCase();
            if (url.startsWith("jdbc:izmado")) {
                // The address is the text after "data source=" up to ";", with an optional port
                // after a comma; without a comma the port is 1433.
                String addr = TextUtils.getTextBetween(url, "data source=", ";");
                String port = TextUtils.rightFrom(addr, ',');
                String host = port == null ? addr : TextUtils.leftFrom(addr, ',');
                int p = port == null ? 1433 : Integer.parseInt(port);
                return new InetSocketAddress(host, p);
            }
            if (url.startsWith("jdbc:oracle")) {
                // These are positions after '@': pi is the colon that ends the host and di the
                // colon that ends the port. Example: "jdbc:oracle:thin:@dbhost:1522:orcl" gives
                // host dbhost and port 1522. "jdbc:oracle:thin:@dbhost" has no colon after '@' and
                // gives dbhost with 1521.
                int ai = url.indexOf('@');
                int pi = url.indexOf(':', ai + 1);
                int di = url.indexOf(':', pi + 1);
                String host = pi == -1 ? url.substring(ai + 1) : url.substring(ai + 1, pi);
                int port = pi == -1 ? 1521 : di == -1 ? Integer.parseInt(url.substring(pi + 1)) : Integer.parseInt(url.substring(pi + 1, di));
                return new InetSocketAddress(host, port);
            }
            if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds:sqlserver")) {
                url = url.replace(":jtds:", ":");
                URI uri = new URI(TextUtils.getTextBetween(url, "jdbc:", ";"));
                int port = uri.getPort() == -1 ? 1433 : uri.getPort();
                return new InetSocketAddress(uri.getHost(), port);
            } else {
                // Every other URL kind is read the same way, with 3306 as the default port.
                URI uri = new URI(TextUtils.getTextBetween(url, "jdbc:", ";"));
                int port = uri.getPort() == -1 ? 3306 : uri.getPort();
                return new InetSocketAddress(uri.getHost(), port);
            }
        } catch (Exception e) {
            throw new SQLException("Failed to parse socket address from " + jdbcUrl, e);
        }
    }

    /**
     * Uses column labels, so aliases given with AS appear here, while columnExists matches column
     * names. The array is 0-based where JDBC is 1-based.
     */
    public static String[] getColumnNames(ResultSetMetaData metaData) throws SQLException {
        String[] columnNames = new String[metaData.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++)
            columnNames[i] = metaData.getColumnLabel(i + 1);
        return columnNames;
    }

    /**
     * Chooses the estimate used by getFieldSize and sizeOfString. DISK adds one byte for a
     * nullable column and counts a string as 2 + length; MEMORY uses MemorySizeUtils and ignores
     * nullability.
     */
    public enum SizeMethod {
        DISK, MEMORY
    }

    /**
     * Returns the column name behind each "?" in statement order. A statement starting with
     * "INSERT INTO" (case ignored, no leading whitespace) pairs the column list with the VALUES
     * list by position, so "INSERT INTO t (a, b, c) VALUES (?, 1, ?)" gives [a, c]. VALUES is
     * searched all upper-case, then all lower-case. Mixed case, a missing column list or lists of
     * different lengths give an empty array. Every other statement goes through splitSql and the
     * operator scan below.
     */
    public static String[] getParameterNames(String sql) throws SQLException {
        ArrayBuilder<String> builder = Clasz.strings.newArrayBuilder();
        if (TextUtils.startsWithIgnoreCase(sql, "INSERT INTO")) {
            int index = sql.lastIndexOf("VALUES");
            if (index == -1)
                index = sql.lastIndexOf("values");
            if (index == -1)
                return Clasz.strings.emptyArray();
            String insertPart = sql.substring("INSERT INTO".length(), index);
            String valuesPart = sql.substring(index);
            int bi = insertPart.indexOf('(');
            if (bi == -1)
                return Clasz.strings.emptyArray();
            String names = TextUtils.getTextBetweenChars(insertPart, '(', ')');
            String values = TextUtils.getTextBetweenChars(valuesPart, '(', ')');
            String[] namesArray = TextUtils.split(names, ',');
            String[] valuesArray = TextUtils.split(values, ',');
            if (namesArray.length != valuesArray.length)
                return Clasz.strings.emptyArray();
            for (int i = 0; i < valuesArray.length; i++)
                if (valuesArray[i].trim().equals("?"))
                    builder.add(namesArray[i].trim());

        } else {

            // The name before an operator is remembered and assigned to each following "?". For
            // "SELECT * FROM t WHERE id = ? AND name LIKE ?" the tokens give [id, name]; "x
            // BETWEEN ? AND ?" gives x twice, and so does "x IN (?, ?)". Operators are matched
            // case-sensitively, so after a lower-case "like" a "?" takes the previous name, or
            // null if none was set. An empty statement yields no tokens, and tokens[0] throws
            // ArrayIndexOutOfBoundsException.
            String[] tokens = splitSql(sql);
            String name = tokens[0];
            String parameterName = null;
            for (int i = 1; i < tokens.length; i++) {
                String token = tokens[i];
                if (isOperator(token)) {
                    parameterName = name;
                    // continue leaves name unchanged, so for "<>" or ">=", which arrive as two
                    // operator tokens, the second token still sees the column name.
                    continue;
                }
                if (TextUtils.equals(token, "?"))
                    builder.add(parameterName);
                name = token;
            }

        }
        return builder.build();
    }

    /**
     * Cuts the text at whitespace and at < > ? = ( ) and commas. The non-blank separators become
     * tokens of their own and whitespace is dropped, so "a=?" gives [a, =, ?]. The i != start
     * check keeps adjacent separators from producing empty tokens. The loop begins at index 1, so
     * the first character never counts as a separator. Quotes are not recognized, so separators
     * inside string literals also split.
     */
    private static String[] splitSql(String sql) {
        ArrayBuilder<String> builder = Clasz.strings.newArrayBuilder();
        int start = 0;
        for (int i = 1; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (isSeparator(c)) {
                if (i != start)
                    builder.add(sql.substring(start, i));
                if (!Character.isWhitespace(c))
                    builder.add(Character.toString(c));
                start = i + 1;
            }
        }
        if (start != sql.length())
            builder.add(sql.substring(start));

        return builder.build();
    }

    private static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == '<' || c == '>' || c == '?' || c == '=' || c == '(' || c == ')' || c == ',';
    }

    /**
     * Matches exactly and case-sensitively. The two-character operators <>, <= and >= are still
     * covered, because splitSql delivers each of their characters as a separate token.
     */
    private static boolean isOperator(String token) {
        switch (token) {
            case "=":
            case "<":
            case ">":
            case "IN":
            case "LIKE":
            case "BETWEEN":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns one shared Driver instance for the named class. One legacy class name is refused
     * with a message naming the class to use instead. If the loaded class is the very class of one
     * of the three preset DRIVER instances held by the data-source classes, that preset instance
     * is returned; a class with the same name from another loader does not match. Otherwise the
     * class must implement Driver, and one instance per class is created through its no-argument
     * constructor. It is cached in the BinDirClassLoader's own map when that loader defined the
     * class, else in LOADED_DRIVERS. Reflection and class-loading failures become
     * RuntimeException.
     */
    public static Driver loadDriver(ClassLoader classLoader, String driverClassName) {
        if (TextUtils.equals(driverClassName, "oracle.jdbc.driver.OracleDriver"))
            throw new RuntimeException("Specify oracle.jdbc.OracleDriver instead of oracle.jdbc.driver.OracleDriver since Oracle 9");
        try {
            Class<?> class_ = ClassUtils.loadClass(classLoader, driverClassName);
            if (OracleExtendedDataSource.DRIVER.getClass() == class_)
                return OracleExtendedDataSource.DRIVER;
            if (PostgreSqlExtendedDataSource.DRIVER.getClass() == class_)
                return PostgreSqlExtendedDataSource.DRIVER;
            if (SqlServerExtendedDataSource.DRIVER.getClass() == class_)
                return SqlServerExtendedDataSource.DRIVER;
            if (!Driver.class.isAssignableFrom(class_))
                throw new RuntimeException(driverClassName + " is not a jdbc driver");
            ClassLoader driverClassLoader = class_.getClassLoader();
            Map<Class<? extends Driver>, Driver> drivers = driverClassLoader instanceof BinDirClassLoader ?
                    ((BinDirClassLoader) driverClassLoader).getLoadedDrivers() : LOADED_DRIVERS;
            // The cast is reached only after the isAssignableFrom check. computeIfAbsent records
            // nothing when the constructor throws, so a later call tries again.
            return drivers.computeIfAbsent((Class<Driver>) class_, c -> {
                try {
                    return c.getDeclaredConstructor().newInstance();
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds a registered driver by its exact class. DriverManager.getDrivers lists only drivers
     * the caller may access, so when that search fails the code reads DriverManager's private
     * registeredDrivers list by reflection, then the "driver" field of each entry. A missing field
     * on either side returns null, as does a list without a matching driver;
     * IllegalAccessException becomes RuntimeException. Both reflective handles are cached in the
     * static fields below.
     */
    private static Driver getDriver(Class c) {
        for (Enumeration<Driver> en = DriverManager.getDrivers(); en.hasMoreElements(); ) {
            Driver driver = en.nextElement();
            if (driver.getClass() == c)
                return driver;
        }
        if (registeredDrivers == null) {
            try {
                Field field = DriverManager.class.getDeclaredField("registeredDrivers");
                field.setAccessible(true);
                registeredDrivers = (CopyOnWriteArrayList) field.get(null);
            } catch (NoSuchFieldException e) {
                return null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        for (Object element : registeredDrivers) {
            if (driverField == null) {
                try {
                    driverField = element.getClass().getDeclaredField("driver");
                } catch (NoSuchFieldException e) {
                    return null;
                }
                driverField.setAccessible(true);
            }
            try {
                Driver driver = (Driver) driverField.get(element);
                if (driver.getClass() != c)
                    continue;
                return driver;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Set by getDriver on first use and never reset. It is taken from the class of the first list
     * entry and then reused for every entry.
     */
    private static Field driverField = null;
    /**
     * Handle to the list inside DriverManager, read once by getDriver and kept for later calls.
     */
    private static CopyOnWriteArrayList registeredDrivers = null;

    /**
     * Resolves optional parts written in square brackets against the columns the table actually
     * has. Each bracketed part names one column through getColumnName. A missing column's part is
     * emptied, and its name goes to missingColumnSelectNames when the part lies in the select
     * list, otherwise to missingColumnNames. Two parts written "[a][b]", with letters on both
     * sides of "][", are alternatives, and exactly one of them must exist. Example: "SELECT id[,
     * extra] FROM t" on a table without extra gives "SELECT id FROM t" and records "extra" as a
     * missing select column. Text without "[" is returned untouched, without any table lookup.
     */
    public static String removeNonExistingOptionalColumns(String sql, ExtendedDataSource dataSource, ArrayBuilder<String> missingColumnNames, ArrayBuilder<String> missingColumnSelectNames) throws SQLException {
        if (!sql.contains("["))
            return sql;
        String tableName = getSqlStatementTableName(sql);
        if (tableName == null)
            throw new SQLException("Failed extract table name from sql " + sql);
        // The join must run before getOptionalParts and countOptionalSelectColumns. An alternative
        // pair then counts as one part, and the indexes line up with the replacement done at the
        // end.
        sql = replaceDoubleBracketsWithNullChars(sql);
        String[] optionalParts = getOptionalParts(sql);
        int nSelectColumns = countOptionalSelectColumns(sql);
        MemoryResultSetMetaData metaData = dataSource.getTableMetaData(tableName);
        // An empty column set is rejected instead of reporting every optional column as missing.
        if (metaData.getColumnCount() == 0)
            throw new SQLException(String.format("Table %s has no columns", tableName));
        for (int i = 0; i < optionalParts.length; i++) {
            String part = optionalParts[i];
            // a null char separates two alternative columns of which exactly one should exist
            int separatorIndex = part.indexOf((char) 0);
            if (separatorIndex == -1) {
                String columnName = getColumnName(part);
                boolean exists = metaData.containsColumn(columnName);
                if (!exists) {
                    optionalParts[i] = "";
                    (i < nSelectColumns ? missingColumnSelectNames : missingColumnNames).add(columnName);
                }
                continue;
            }
            // "[a][b]" has become "a\0\0b", so the left alternative ends at the first null char
            // and the right one starts two characters later.
            String leftPart = part.substring(0, separatorIndex);
            String name1 = getColumnName(leftPart);
            boolean exists1 = metaData.containsColumn(name1);
            String rightPart = part.substring(separatorIndex + 2);
            String name2 = getColumnName(rightPart);
            boolean exists2 = metaData.containsColumn(name2);
            // Both present or both absent is an error. Otherwise the alternative that exists is
            // kept, and the other is reported as missing.
            if (exists1 && exists2) {
                throw new SQLException(String.format("Only one of the columns %s and %s should exist in table %s, not both", name1, name2, tableName));
            } else if (exists1) {
                optionalParts[i] = leftPart;
                (i < nSelectColumns ? missingColumnSelectNames : missingColumnNames).add(name2);
            } else if (exists2) {
                optionalParts[i] = rightPart;
                (i < nSelectColumns ? missingColumnSelectNames : missingColumnNames).add(name1);
            } else {
                throw new SQLException(String.format("One of the columns %s and %s should exist in table %s, available columns %s", name1, name2, tableName, TextUtils.join(SqlUtils.getColumnNames(metaData), ',')));
            }
        }
        try {
            Index index = new Index();
            // replaceTags visits the bracketed parts in the same order as getOptionalParts, and
            // Index hands out 0, 1, 2 and so on. Each part is therefore replaced by its resolved
            // text, with the brackets removed.
            sql = TextUtils.replaceTags(sql, '[', ']', s -> optionalParts[index.next()]);
            // Removing the first assignment of an UPDATE leaves a stray comma. For example,
            // "UPDATE t SET [a = ?], b = ?" without column a becomes "SET , b = ?", and these
            // replaces clear that comma whether one or two spaces precede it.
            sql = sql.replace("SET ,", "SET ").replace("SET  ,", "SET ");
            return sql;
        } catch (ParseException e) {
            throw new SQLException(e.getMessage());
        }
    }

    // replaces "][" between two letters with two null chars, joining both optional parts into one
    private static String replaceDoubleBracketsWithNullChars(String text) {
        char[] str = text.toCharArray();
        for (int i = 1; i < str.length - 1; i++) {
            // Only a letter on both sides merges two parts. "[a = ?][b = ?]" therefore stays as
            // two independent optional parts, because '?' comes before the ']'.
            if (str[i] == ']' && str[i + 1] == '[' && Character.isLetter(str[i - 1]) && Character.isLetter(str[i + 2])) {
                str[i] = 0;
                str[i + 1] = 0;
            }
        }
        return new String(str);
    }

    /**
     * Counts the '[' ahead of the first FROM in a statement starting with upper-case SELECT, which
     * is how many leading optional parts belong to the select list. Any other statement has none.
     * Because this runs after the join, an alternative pair adds only one.
     */
    private static int countOptionalSelectColumns(String sql) {
        if (!sql.startsWith("SELECT"))
            return 0;
        return TextUtils.countChar(sql.substring(0, MathUtils.defaultIfNegative(sql.indexOf("FROM"), sql::length)), '[');
    }

    /**
     * Reduces an optional part to its column name by cutting at the first comparison operator,
     * BETWEEN or " IN ". It then strips a leading comma, "AND " or "OR " and a trailing comma.
     * Example: " AND qty >= ?" is cut at '=' to " AND qty >", then at '>' to " AND qty ", trimmed
     * to "AND qty", and finally gives "qty". The keyword checks match upper case only.
     */
    private static String getColumnName(String part) {
        if (part.contains("="))
            part = TextUtils.leftFrom(part, '=');
        assert part != null;
        if (part.contains("<>"))
            part = TextUtils.leftFrom(part, '<');
        assert part != null;
        if (part.contains("<"))
            part = TextUtils.leftFrom(part, '<');
        assert part != null;
        if (part.contains(">"))
            part = TextUtils.leftFrom(part, '>');
        assert part != null;
        if (part.contains("BETWEEN"))
            part = part.substring(0, part.indexOf("BETWEEN"));
        if (part.contains(" IN "))
            part = part.substring(0, part.indexOf(" IN "));
        part = part.trim();
        if (part.startsWith(","))
            part = part.substring(1);
        if (part.startsWith("AND "))
            part = part.substring("AND".length());
        if (part.startsWith("OR "))
            part = part.substring("OR".length());
        if (part.endsWith(","))
            part = part.substring(0, part.length() - 1);
        part = part.trim();
        return part;
    }

    /**
     * Collects the inner text of every bracketed part, in order, by running replaceTags with a
     * translator that records each tag and returns it unchanged. The rewritten string is
     * discarded. A ParseException from replaceTags becomes a SQLException carrying only its
     * message.
     */
    private static String[] getOptionalParts(String sql) throws SQLException {
        ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
        Translator translator = str -> {
            b.add(str);
            return str;
        };
        try {
            TextUtils.replaceTags(sql, '[', ']', translator);
            return b.build();
        } catch (ParseException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Appends a VALUES list to an INSERT that ends with its column list, with one "?" per comma in
     * the whole statement plus one. E.g. "INSERT INTO t (a, b, c)" gets " VALUES (?,?,?)". Any
     * other statement, an INSERT with VALUES or SELECT among them, is returned as it is.
     */
    public static String addInsertValuesPartWhenMissing(String sql) {
        // matches() requires the whole text to fit, so a trailing semicolon or any text after the
        // closing bracket leaves the statement unchanged. Only INTO is case-insensitive, so a
        // lower-case "insert" is not matched either.
        if (!INSERT_WITHOUT_VALUES.matcher(sql).matches())
            return sql;
        int count = TextUtils.countChar(sql, ',') + 1;
        String[] symbols = new String[count];
        Arrays.fill(symbols, "?");
        sql += " VALUES (" + TextUtils.join(symbols, ',', (char) 0) + ")";
        return sql;
    }

    /**
     * Builds a single-connection in-memory database holding one table filled from a CSV file. The
     * CSV, read with the platform default charset, is converted to dBase bytes in memory, read
     * back through DBaseFileReader and loaded by createTableFromDbaseFile. The data source is
     * created inside AutoCloseOnFailure and returned through its markSuccessful callback, which
     * runs the load against it. The reader is closed when the method returns.
     */
    public static ExtendedDataSource createMemoryDatabaseFromCsvFile(File csvFile, String tableName) throws Exception {
        try (AutoCloseOnFailure close = new AutoCloseOnFailure(new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DBaseUtils.convertCsvToDBase(csvFile, Charset.defaultCharset(), out, "dummy.dbz", StandardCharsets.ISO_8859_1);
            try (DBaseFileReader reader = new DBaseFileReader(new ByteArrayInputStream(out.toByteArray()), "dummy.dbz", Charset.defaultCharset(), TimeZoneUtils.GMT)) {
                return (ExtendedDataSource) close.markSuccessful(dataSource -> createTableFromDbaseFile(reader, tableName, (HyperExtendedDataSource) dataSource));
            }
        }
    }

    /**
     * Same steps as createMemoryDatabaseFromCsvFile, but the target is a
     * FirebirdExtendedDataSource stored in fdbFile, which is created when it does not exist.
     */
    public static ExtendedDataSource createFirebirdDatabaseFromCsvFile(File csvFile, String tableName, File fdbFile) throws Exception {
        try (AutoCloseOnFailure close = new AutoCloseOnFailure(new FirebirdExtendedDataSource.Builder().setFdb(fdbFile).setConnectionCount(1).setCreateIfNotExist(true).create())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DBaseUtils.convertCsvToDBase(csvFile, Charset.defaultCharset(), out, "dummy.dbz", StandardCharsets.ISO_8859_1);
            try (DBaseFileReader reader = new DBaseFileReader(new ByteArrayInputStream(out.toByteArray()), "dummy.dbz", Charset.defaultCharset(), TimeZoneUtils.GMT)) {
                return (ExtendedDataSource) close.markSuccessful(dataSource -> createTableFromDbaseFile(reader, tableName, (FirebirdExtendedDataSource) dataSource));
            }
        }
    }

    /**
     * Creates the table from the dBase column metadata, then inserts every record. The INSERT
     * lists the columns but has no VALUES part, which is the shape addInsertValuesPartWhenMissing
     * completes with one "?" per column. Inside execute, each row is bound by copyRow, added to
     * the batch and passed to executeBatchWhenBufferFull. The remainder is sent with executeBatch
     * and committed once at the end.
     */
    public static void createTableFromDbaseFile(DBaseFileReader reader, String tableName, ExtendedDataSource dataSource) throws Exception {
        try (ExtendedResultSet dBaseResultSet = new DBaseResultSet(reader)) {
            createTable(tableName, dataSource, dBaseResultSet.getMetaData());
            String columnsPart = TextUtils.join(Clasz.strings.newArrayFromMapped(reader::getColumn, reader.getColumns(), col -> col.getName()), ", ");
            String sql = "INSERT INTO " + tableName + " (" + columnsPart + ")";
            dataSource.execute(sql, (connection, ps) -> {
                MemoryResultSet rs = new MemoryResultSet(dBaseResultSet);
                while (rs.next()) {
                    SqlUtils.copyRow(rs, ps, new ArrayList<>());
                    ps.addBatch();
                    ps.executeBatchWhenBufferFull();
                }
                ps.executeBatch();
                connection.commit();
            });
        }
    }

    /**
     * Renders the CREATE TABLE text for the metadata into a string with SqlScriptWriter, flushing
     * before the writer closes. That script is then handed to dataSource.commit.
     */
    private static void createTable(String tableName, ExtendedDataSource dataSource, ResultSetMetaData metaData) throws SQLException {
        StringWriter writer = new StringWriter();
        try (SqlScriptWriter ddlWriter = new SqlScriptWriter(writer)) {
            ddlWriter.writeCreateTable(metaData, tableName);
            ddlWriter.flush();
        }
        dataSource.commit(writer.toString());
    }

    /**
     * Estimates the bytes of one column value. It returns -1 for variable-length or unsized types
     * and -2 for binary and LOB types, and an unlisted code throws. Under DISK, a nullable column
     * costs one extra byte. Examples with DISK: a nullable INTEGER gives 1 + 4 = 5 and a non-null
     * CHAR(10) gives 2 + 10 = 12. A VARCHAR(1) is treated as fixed, giving 2 + 1 = 3, while
     * VARCHAR(2) and longer give -1.
     */
    public static int getFieldSize(MemoryResultSetMetaData metaData, int columnIndex, SqlUtils.SizeMethod sizeMethod) {
        int type = metaData.getColumnType(columnIndex);
        boolean optional = sizeMethod == SqlUtils.SizeMethod.DISK && metaData.isNullable(columnIndex) == ResultSetMetaData.columnNullable;
        int optionalTagLength = optional ? 1 : 0;
        switch (type) {
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                if (metaData.getPrecision(columnIndex) == 1)
                    return optionalTagLength + sizeOfString(1, sizeMethod);
                return -1;
            case Types.CHAR:
            case Types.NCHAR:
                return optionalTagLength + sizeOfString(metaData.getPrecision(columnIndex), sizeMethod);

            case Types.DOUBLE:
            case Types.TIMESTAMP:
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DATE:
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.ROWID:
            case Types.REF_CURSOR:
                return optionalTagLength + 8;
            case Types.FLOAT:
            case Types.REAL:
            case Types.NUMERIC:
                // A precision above 10 is taken to need 8 bytes, otherwise 4. So NUMERIC(12) gives
                // 8 and NUMERIC(9) gives 4, plus the nullable byte under DISK.
                if ((metaData.getPrecision(columnIndex) > 10))
                    return optionalTagLength + 8;
                else
                    return optionalTagLength + 4;

            case Types.SMALLINT:
                return optionalTagLength + Short.BYTES;

            case Types.TINYINT:
            case Types.BIT:
            case Types.NULL:
                return optionalTagLength + Byte.BYTES;
            case Types.BOOLEAN:
                return optionalTagLength + Byte.BYTES;
            case Types.INTEGER:
                return optionalTagLength + Integer.BYTES;

            case Types.SQLXML:
            case Types.STRUCT:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.DATALINK:
            case Types.REF:
            case Types.OTHER:
            case Types.ARRAY:
                return -1;

            case Types.BLOB:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return -2;

            default:
                throw new RuntimeException("Unknown type " + type + " in " + metaData.getColumnLabel(columnIndex) + " of table " + metaData.getTableName(columnIndex));
        }
    }

    /**
     * DISK counts two bytes plus one per character, so length 10 gives 12. MEMORY adds a reference
     * to the MemorySizeUtils estimate for a string of that length.
     */
    public static int sizeOfString(int length, SqlUtils.SizeMethod sizeMethod) {
        if (sizeMethod == SqlUtils.SizeMethod.MEMORY)
            return MemorySizeUtils.REFERENCE_SIZE + (int) MemorySizeUtils.sizeOfString(length);
        else
            return 2 + length;
    }

    /**
     * Names of columns whose getFieldSize is negative, so both the -1 variable-length columns and
     * the -2 binary or LOB columns are included.
     */
    public static String[] getDynamicLengthColumns(MemoryResultSetMetaData metaData, SqlUtils.SizeMethod sizeMethod) {
        ArrayBuilder<String> namesBuilder = Clasz.strings.newArrayBuilder();
        for (int i = 1, n = metaData.getColumnCount(); i <= n; i++)
            if (getFieldSize(metaData, i, sizeMethod) < 0)
                namesBuilder.add(metaData.getColumnName(i));
        return namesBuilder.build();
    }

    /**
     * Estimates the storage for a LOB of the given length, always including 8 bytes of overhead.
     * Examples: 0 gives 8; 40 gives 8 + 50 + 40 = 98; 1000 gives 8 + 1500 = 1508. 5000 rounds up
     * to two 4096-byte blocks and gives 8200, and 8192 gives the same 8200. Negative lengths take
     * the under-100 branch.
     */
    public static int getLobSize(int lobLength) {
        if (lobLength == 0)
            return 8;
        if (lobLength < 100)
            return 8 + 50 + lobLength;
        if (lobLength < 4096)
            return 8 + lobLength * 3 / 2;
        int blockSize = 4096;
        return 8 + ((lobLength % blockSize == 0) ? (lobLength / blockSize) * blockSize : (lobLength / blockSize + 1) * blockSize);
    }

    /**
     * Sums the columns that have a fixed size. Variable-length and LOB columns contribute 0, which
     * getMaxRowSize extends by bounding text columns.
     */
    public static long getFixedColumnsRowSize(MemoryResultSetMetaData metaData, SqlUtils.SizeMethod sizeMethod) throws SQLException {
        long result = 0L;
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++) {
            int columnSize = getFieldSize(metaData, i, sizeMethod);
            if (columnSize >= 0)
                result += columnSize;
        }
        return result;
    }

    /**
     * Like getFixedColumnsRowSize, but also bounds text columns by their precision. It returns
     * Long.MAX_VALUE as soon as a column cannot be bounded: a non-text column of unknown size
     * (binary, LOB, ARRAY and the like), or text with precision 0 or above 100000. CLOB and NCLOB
     * count as text here, so a small declared precision keeps them bounded. Example under DISK: a
     * non-null INTEGER (4) and a nullable VARCHAR(50) (2 + 50, nullable byte not counted) give 56.
     */
    public static long getMaxRowSize(MemoryResultSetMetaData metaData, SqlUtils.SizeMethod sizeMethod) throws SQLException {
        long result = 0L;
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++) {
            int columnType = metaData.getColumnType(i);
            int columnSize = getFieldSize(metaData, i, sizeMethod);
            if (columnSize >= 0)
                result += columnSize;
            else if (!SqlUtils.isTextColumn(columnType))
                return Long.MAX_VALUE;
            else {
                int size = metaData.getPrecision(i);
                if (size > 100000)
                    return Long.MAX_VALUE;
                if (size == 0)
                    return Long.MAX_VALUE;
                // Under MEMORY the text estimate is MemorySizeUtils.sizeOfString alone, without
                // the REFERENCE_SIZE that sizeOfString adds.
                result += sizeMethod == SqlUtils.SizeMethod.DISK ? sizeOfString(size, sizeMethod) : MemorySizeUtils.sizeOfString(size);
            }
        }

        return result;
    }

    /**
     * Binds one source column to a named statement parameter, choosing the setter from the source
     * column's JDBC type in a fixed order: text, timestamp, integer (or NUMERIC with scale 0),
     * FLOAT, other numeric, binary. Because integer comes early, BIT values go through setLong,
     * while a DECIMAL with scale 0 still goes through setDouble. BOOLEAN, ARRAY and the
     * zone-carrying time types match no branch and raise UnsupportedOperationException.
     * SQLRecoverableException is rethrown as is, so callers can still catch it by that type. Other
     * SQLExceptions are wrapped with the parameter and table names.
     */
    public static void copyField(ExtendedResultSet set, String columnName, ExtendedPreparedStatement statement, String parameterName, List<Closeable> closeables) throws SQLException {
        ResultSetMetaData metaData = set.getMetaData();
        int columnIndex = set.findColumn(columnName);
        int columnType = metaData.getColumnType(columnIndex);
        try {
            if (isTextColumn(columnType))
                statement.setString(parameterName, set.getString(columnName));
            else if (isTimestampColumn(columnType)) {
                // Long.MIN_VALUE is the default for a null source value. It skips the clamp and is
                // passed to setTimestamp as it is.
                long t = set.getTimeStampAsMillis(columnName, Long.MIN_VALUE);
                Period supportedPeriod = ObjectUtils.ignoreCloseable(ObjectUtils.ignoreCloseable(statement.getConnection()).getDataSource()).getSupportedTimeStampPeriod();
                // A time outside the destination's supported period is moved to the nearest end,
                // with a warning. For a period from s to e, any t after e becomes e, and any t
                // before s becomes s.
                if (t != Long.MIN_VALUE && !supportedPeriod.contains(t)) {
                    long originalTime = t;
                    t = Math.min(Math.max(t, supportedPeriod.getStartTime()), supportedPeriod.getEndTime());
                    log.warn("%tc is unsupported for destination database, %tc is used instead", originalTime, t);
                }
                statement.setTimestamp(parameterName, t);
            } else if (isIntegerColumn(columnType) || columnType == Types.NUMERIC && metaData.getScale(columnIndex) == 0) {
                long value = set.getLong(columnName);
                // wasNull must be asked right after the primitive getter, because getLong also
                // returns 0 for SQL NULL.
                if (set.wasNull())
                    setNull(statement, columnType, parameterName);
                else
                    statement.setLong(parameterName, value);
            } else if (columnType == Types.FLOAT) {
                float value = set.getFloat(columnName);
                if (set.wasNull())
                    setNull(statement, Types.FLOAT, parameterName);
                else
                    statement.setFloat(parameterName, value);
            } else if (isNumericColumn(columnType)) {
                double value = set.getDouble(columnName);
                if (set.wasNull())
                    setNull(statement, columnType, parameterName);
                else
                    statement.setDouble(parameterName, value);
            } else if (isBinaryColumn(columnType)) {
                BlobInputStream inputStream = set.getBinaryStream(columnName);
                if (inputStream == null) {
                    // For a null binary value, the SQL type passed to setNull comes from the
                    // target statement's parameter metadata. A VjdbcExtendedStatement is the
                    // exception: it is given BINARY without consulting the metadata.
                    int sqlType = statement instanceof VjdbcExtendedStatement ? Types.BINARY : statement.getParameterMetaData().getParameterType(statement.findParameter(parameterName));
                    setNull(statement, sqlType, parameterName);
                } else {
                    // The open stream is handed to the caller through closeables instead of being
                    // closed here, because the statement reads it when it executes.
                    closeables.add(inputStream);
                    statement.setBinaryStream(parameterName, (InputStream) inputStream);
                }
            } else {
                throw new UnsupportedOperationException("Unknown column type " + columnType
                        + " for " + parameterName);
            }
        } catch (SQLRecoverableException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLException("Error while copying " + parameterName + " for table "
                    + statement.getTableName() + " " + e.getMessage(), e);
        }
    }

    private static void setNull(ExtendedPreparedStatement statement, int sqlType, String parameterName) throws SQLException {
        statement.setNull(parameterName, sqlType);
    }

    /**
     * Fills every parameter of the statement from the current row. A parameter name ending in "_2"
     * or "_3" reads the column without that suffix, so "price" and "price_2" both take column
     * price; other suffixes, such as "_10", are kept. Parameters with no matching column are
     * skipped and keep whatever value the statement already holds.
     */
    public static void copyRow(MemoryResultSet set, ExtendedPreparedStatement statement, List<Closeable> closeables) throws SQLException {
        UnmodifiableList<String> parameterNames = statement.getParameterNames();
        int n = parameterNames.size();
        for (int i = 0; i < n; i++) {
            String parameterName = parameterNames.get(i);
            String columnName = parameterName.endsWith("_2") || parameterName.endsWith("_3") ? parameterName.substring(0, parameterName.length() - 2) : parameterName;
            if (!set.getMetaData().containsColumn(columnName))
                continue;
            copyField(set, columnName, statement, parameterName, closeables);
        }
    }

    /**
     * Joins the values with commas, each wrapped in single quotes through
     * StringBuilder.append(Object). So [1, "a", null] gives '1','a','null', and an empty array
     * gives "". Quotes inside values are copied unchanged.
     */
    public static String toCommaSeparatedString(Object[] keyValues) {
        StringBuilder sb = new StringBuilder(10);
        boolean first = true;
        for (Object value : keyValues) {
            if (first)
                first = false;
            else
                sb.append(',');
            sb.append('\'').append(value).append('\'');
        }
        return sb.toString();
    }

    /**
     * Reads the current row's values by column name, so the result lines up index for index with
     * columnNames.
     */
    public static Object[] getColumnValues(ExtendedResultSet rs, String[] columnNames) throws SQLException {
        Object[] keyValues = new Object[columnNames.length];
        for (int i = 0; i < keyValues.length; i++)
            keyValues[i] = rs.getObject(columnNames[i]);
        return keyValues;
    }

    public static UrlUserPassword parse(String url) {
        Arguments.require.notNull(url);
        try {
            if (url.startsWith("jdbc:oracle:thin:")) {
                int atIndex = url.indexOf('@');
                int slashIndex = url.indexOf('/');
                if (atIndex == "jdbc:oracle:thin:".length()) {
                    return UrlUserPassword.create(url);
                } else {
                    // If the slash comes only after '@', or there is no slash at all, no
                    // credentials precede '@' and the URL is kept as it is.
                    if (slashIndex == -1 || slashIndex > atIndex)
                        return UrlUserPassword.create(url);
                    String userName = url.substring("jdbc:oracle:thin:".length(), slashIndex);
                    String password = url.substring(slashIndex + 1, atIndex);
                    url = "jdbc:oracle:thin:" + url.substring(atIndex);
                    return UrlUserPassword.create(url, userName, password);
                }
            } else if (url.startsWith("jdbc:postgresql:"))
                return parseUrl(url, '?', '&');
            else
                return parseUrl(url, ';', ';');

        } catch (Exception e) {
            return UrlUserPassword.create(url);
        }
    }

    private static UrlUserPassword parseUrl(String url, char urlParamsSep, char paramSep) {
        String[] tokens = TextUtils.split(TextUtils.defaultIfNull(TextUtils.rightFrom(url, urlParamsSep), ""), paramSep, (char) 0);
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        ObjectArrayUtils.forEachWhere(tokens, token -> token.contains("="), token -> properties.put(TextUtils.leftFrom(token, '=').trim(), TextUtils.rightFrom(token, '=').trim()));
        String userName = properties.remove("user");
        if (userName == null) {
            return UrlUserPassword.create(url);
        } else {
            String password = properties.remove("password");
            String params = TextUtils.join(properties.entrySet(), entry -> entry.getKey() + "=" + entry.getValue(), paramSep, (char) 0);
            String newTail = TextUtils.leftFrom(url, urlParamsSep);
            if (!params.isEmpty())
                newTail += urlParamsSep + params;
            // A trailing separator on the input, such as a URL ending in ";", is kept on the
            // rebuilt URL.
            if (url.endsWith(Character.toString(paramSep)))
                newTail += paramSep;
            return UrlUserPassword.create(newTail, userName, password);
        }
    }
}
