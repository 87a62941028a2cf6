/*
 * Tests the SqlUtils helpers against HSQLDB and Derby data sources. It covers schema lookups for
 * tables, views, primary keys and columns, and parsing of SQL text for table names, parameter
 * names and missing INSERT value lists. It also covers bracket-marked optional columns, splitting
 * credentials out of JDBC URLs, deriving socket addresses and loading drivers. The last test
 * copies rows from Derby into HSQLDB through a MemoryResultSet. Each data source is opened in
 * try-with-resources, so it is closed when its test ends.
 */
package nl.ixvodex.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.ixvodex.sql.derby.DerbyExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;
import nl.ixvodex.sql.postgresql.PostgreSqlExtendedDataSource;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.UrlUserPassword;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlUtilsTest {

    /**
     * JUnit creates a fresh directory for each test; only the Derby copy test uses it, to hold its
     * database files.
     */
    @TempDir
    Path dir;

    /**
     * Builds an HSQLDB data source with a single connection that creates its database when none
     * exists; callers own the result and must close it.
     */
    private static ExtendedDataSource hyper() throws SQLException {
        return new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create();
    }

    @Test
    void tableViewAndPrimaryKeyNames() throws Exception {
        try (ExtendedDataSource ds = hyper()) {
            // The key is declared as (K2, K1), which is not alphabetical, so the expected {"K2",
            // "K1"} proves the result keeps the key order rather than sorting names.
            ds.commit("CREATE TABLE T (K2 INT NOT NULL, K1 INT NOT NULL, V VARCHAR(5), PRIMARY KEY (K2, K1))");
            ds.commit("CREATE VIEW W AS SELECT K1 FROM T");
            assertArrayEquals(new String[]{"T"}, SqlUtils.getTableNames(ds));
            assertArrayEquals(new String[]{"W"}, SqlUtils.getViewNames(ds));
            try (ExtendedConnection c = ds.getConnection()) {
                // the metadata lists key columns by name; the result follows KEY_SEQ
                assertArrayEquals(new String[]{"K2", "K1"}, SqlUtils.getPrimaryKeys(c, "T"));
            }
            // The lower-case "v" and "w" still match the upper-case column V and view W, so these
            // lookups are expected to ignore case.
            assertTrue(SqlUtils.columnExists(ds, "T", "v"));
            assertFalse(SqlUtils.columnExists(ds, "T", "X"));
            assertTrue(SqlUtils.tableOrViewExists(ds, "w"));
            assertFalse(SqlUtils.tableOrViewExists(ds, "X"));
        }
    }

    @Test
    void statementTableAndParameterNames() throws Exception {
        // A leading space and lower-case keywords still give T; the CREATE TABLE form below gives
        // null, because only INSERT, UPDATE, SELECT and DELETE are expected to yield a table.
        assertEquals("T", SqlUtils.getSqlStatementTableName(" insert into T (a) VALUES (?)"));
        assertEquals("T", SqlUtils.getSqlStatementTableName("UPDATE T SET a = ?"));
        assertEquals("T", SqlUtils.getSqlStatementTableName("SELECT a FROM T WHERE a = ?"));
        assertEquals("T", SqlUtils.getSqlStatementTableName("DELETE FROM T"));
        assertNull(SqlUtils.getSqlStatementTableName("CREATE TABLE T (a INT)"));
        // In an INSERT each ? takes the column at the same position, so (a, b, c) with (?, 1, ?)
        // gives a and c; with 2 columns but 1 value the next line expects an empty array.
        assertArrayEquals(new String[]{"a", "c"}, SqlUtils.getParameterNames("INSERT INTO t (a, b, c) VALUES (?, 1, ?)"));
        assertArrayEquals(new String[0], SqlUtils.getParameterNames("INSERT INTO t (a, b) VALUES (?)"));
        // In a WHERE clause each ? takes the column before its operator, so BETWEEN and the
        // two-value IN each yield their column twice.
        assertArrayEquals(new String[]{"a", "b", "c", "c", "d", "d"},
                SqlUtils.getParameterNames("SELECT * FROM t WHERE a = ? AND b<>? AND c BETWEEN ? AND ? AND d IN (?, ?)"));
        // A missing VALUES part gets one ? per listed column, joined without spaces; statements
        // that already have VALUES or a SELECT come back unchanged.
        assertEquals("INSERT INTO t (a, b, c) VALUES (?,?,?)", SqlUtils.addInsertValuesPartWhenMissing("INSERT INTO t (a, b, c)"));
        assertEquals("INSERT INTO t (a) VALUES (?)", SqlUtils.addInsertValuesPartWhenMissing("INSERT INTO t (a) VALUES (?)"));
        for (String complete : new String[]{"INSERT INTO t VALUES (1, 'a')", "INSERT INTO t SELECT * FROM u", "INSERT INTO t (a, b) SELECT a, b FROM u"})
            assertEquals(complete, SqlUtils.addInsertValuesPartWhenMissing(complete));
    }

    @Test
    void removeNonExistingOptionalColumns() throws Exception {
        try (ExtendedDataSource ds = hyper()) {
            // B, C and OLD_NAME are deliberately absent so the bracketed parts that name them are
            // removed.
            ds.commit("CREATE TABLE T (ID INT, A INT, NEW_NAME VARCHAR(5), INFO INT, ORIGIN INT, ANDERS INT)");
            // Per the assertions below, missingSelect collects absent columns from the select list
            // (B, OLD_NAME) and missing collects them from other clauses (C from WHERE).
            ArrayBuilder<String> missing = Clasz.strings.newArrayBuilder();
            ArrayBuilder<String> missingSelect = Clasz.strings.newArrayBuilder();
            // Kept brackets lose only their brackets, as [, A] becomes ", A"; of the pair
            // [OLD_NAME][NEW_NAME] only the existing NEW_NAME stays.
            assertEquals("SELECT ID, A, INFO, NEW_NAME FROM T WHERE ID = ? AND ORIGIN IN (?, ?)",
                    SqlUtils.removeNonExistingOptionalColumns("SELECT ID[, A][, B][, INFO], [OLD_NAME][NEW_NAME] FROM T WHERE ID = ?[ AND C = ?][ AND ORIGIN IN (?, ?)]", ds, missing, missingSelect));
            assertArrayEquals(new String[]{"B", "OLD_NAME"}, missingSelect.build());
            assertArrayEquals(new String[]{"C"}, missing.build());
            // Dropping "[B = ?]," removes the comma but keeps the space after it, hence the double
            // space after SET.
            assertEquals("UPDATE T SET  ORIGIN = ?, ANDERS = ? WHERE ID = ?", SqlUtils.removeNonExistingOptionalColumns("UPDATE T SET [B = ?], [ORIGIN = ?], [ANDERS = ?] WHERE ID = ?", ds, missing, missingSelect));
            // of an alternative pair exactly one column must exist
            assertThrows(SQLException.class, () -> SqlUtils.removeNonExistingOptionalColumns("SELECT [ID][A] FROM T", ds, missing, missingSelect));
            // Neither B nor C exists, which breaks the exactly-one rule as well.
            assertThrows(SQLException.class, () -> SqlUtils.removeNonExistingOptionalColumns("SELECT [B][C] FROM T", ds, missing, missingSelect));
            // A bracket in a VALUES statement, which names no table, is expected to fail too.
            assertThrows(SQLException.class, () -> SqlUtils.removeNonExistingOptionalColumns("VALUES [A]", ds, missing, missingSelect));
        }
    }

    @Test
    void parseUrls() {
        // Credentials are removed while the other parameters keep their own separator: & after ?
        // for PostgreSQL, ; for SQL Server and Derby. In Oracle's thin form u/p@ is cut back to @;
        // URLs without credentials come back unchanged.
        assertCredentials(SqlUtils.parse("jdbc:postgresql://h:5432/db?user=u&password=p&ssl=true"), "jdbc:postgresql://h:5432/db?ssl=true", "u", "p");
        assertCredentials(SqlUtils.parse("jdbc:sqlserver://h;user=u;password=p;databaseName=d"), "jdbc:sqlserver://h;databaseName=d", "u", "p");
        assertCredentials(SqlUtils.parse("jdbc:derby:/tmp/db;user=u;password=p"), "jdbc:derby:/tmp/db", "u", "p");
        assertCredentials(SqlUtils.parse("jdbc:oracle:thin:u/p@h:1521:orcl"), "jdbc:oracle:thin:@h:1521:orcl", "u", "p");
        assertCredentials(SqlUtils.parse("jdbc:oracle:thin:@//h:1521/svc"), "jdbc:oracle:thin:@//h:1521/svc", null, null);
        assertCredentials(SqlUtils.parse("jdbc:hsqldb:mem:x"), "jdbc:hsqldb:mem:x", null, null);
    }

    /**
     * Credentials are read by adding them to an empty Properties, so an absent user or password
     * shows up as null from getProperty.
     */
    private static void assertCredentials(UrlUserPassword parsed, String url, String user, String password) {
        assertEquals(url, parsed.getUrl());
        Properties p = new Properties();
        parsed.getUserPassword().addTo(p);
        assertEquals(user, p.getProperty("user"));
        assertEquals(password, p.getProperty("password"));
    }

    @Test
    void socketAddresses() throws Exception {
        // The upper-case LOCALHOST is expected back in lower case. Without a port the default for
        // the driver is used: 3306 for MySQL, 1521 for Oracle, 1433 for SQL Server.
        assertAddress(5433, SqlUtils.getSocketAddress("jdbc:postgresql://LOCALHOST:5433/db"));
        assertAddress(3306, SqlUtils.getSocketAddress("jdbc:mysql://localhost/db"));
        assertAddress(3051, SqlUtils.getSocketAddress("jdbc:firebirdsql://localhost:3051//var/db.fdb"));
        assertAddress(1522, SqlUtils.getSocketAddress("jdbc:oracle:thin:@localhost:1522:orcl"));
        assertAddress(1521, SqlUtils.getSocketAddress("jdbc:oracle:thin:@localhost"));
        assertAddress(1433, SqlUtils.getSocketAddress("jdbc:sqlserver://localhost;databaseName=d"));
        assertAddress(1434, SqlUtils.getSocketAddress("jdbc:jtds:sqlserver://localhost:1434/d"));
        // This URL form carries the port after a comma in "data source=host,port".
        assertAddress(1500, SqlUtils.getSocketAddress("jdbc:izmado:data source=localhost,1500;"));
        // A port that is not a number raises SQLException.
        assertThrows(SQLException.class, () -> SqlUtils.getSocketAddress("jdbc:oracle:thin:@localhost:x:orcl"));
    }

    private static void assertAddress(int port, InetSocketAddress address) {
        // getHostString returns the stored name without a reverse DNS lookup.
        assertEquals("localhost", address.getHostString());
        assertEquals(port, address.getPort());
    }

    @Test
    void loadDriver() {
        ClassLoader loader = getClass().getClassLoader();
        // Two loads of the same class name return the same instance, and the PostgreSQL load
        // matches the DRIVER constant. A class that is no driver and an unknown name raise
        // unchecked exceptions.
        assertSame(SqlUtils.loadDriver(loader, "org.hsqldb.jdbc.JDBCDriver"), SqlUtils.loadDriver(loader, "org.hsqldb.jdbc.JDBCDriver"));
        assertSame(PostgreSqlExtendedDataSource.DRIVER, SqlUtils.loadDriver(loader, "org.postgresql.Driver"));
        assertThrows(RuntimeException.class, () -> SqlUtils.loadDriver(loader, "oracle.jdbc.driver.OracleDriver"));
        assertThrows(RuntimeException.class, () -> SqlUtils.loadDriver(loader, "java.lang.String"));
        assertThrows(RuntimeException.class, () -> SqlUtils.loadDriver(loader, "no.such.Driver"));
    }

    /** Copies rows from Derby to HSQLDB: text, number, timestamp, binary and NULLs; "_2" reads the same column. */
    @Test
    void copyRowsBetweenDataSources() throws Exception {
        // Derby keeps its files under dir/db; try-with-resources closes the HSQLDB source first,
        // then Derby.
        try (ExtendedDataSource derby = new DerbyExtendedDataSource.Builder().setDir(dir.resolve("db").toFile()).setCreateIfNotExist(true).create();
             ExtendedDataSource hyper = hyper()) {
            // Derby's VARCHAR FOR BIT DATA and HSQLDB's VARBINARY both hold raw bytes; the target
            // has an extra NAME_2 column that S lacks.
            derby.commit("CREATE TABLE S (ID INT, NAME VARCHAR(10), AMOUNT DOUBLE, TS TIMESTAMP, BIN VARCHAR(4) FOR BIT DATA)");
            hyper.commit("CREATE TABLE T (ID INT, NAME VARCHAR(10), NAME_2 VARCHAR(10), AMOUNT DOUBLE, TS TIMESTAMP, BIN VARBINARY(4))");
            derby.execute("INSERT INTO S (ID, NAME, AMOUNT, TS, BIN) VALUES (?, ?, ?, ?, ?)", ps -> {
                ps.setInt("ID", 1);
                ps.setString("NAME", "a");
                ps.setDouble("AMOUNT", 1.5);
                // The timestamp is given in milliseconds since the epoch, here exactly one day.
                ps.setTimestamp("TS", 86_400_000L);
                ps.setBytes("BIN", new byte[]{1, 2});
            });
            // Row 2 sets only ID, so every other column of it is NULL.
            derby.execute("INSERT INTO S (ID) VALUES (?)", ps -> ps.setInt("ID", 2));
            // The Derby rows are held in a MemoryResultSet, which the insert loop below walks with
            // next().
            MemoryResultSet rows = derby.parse("SELECT * FROM S ORDER BY ID", rs -> new MemoryResultSet(rs));
            // copyRow may register Closeable objects here; they are closed only after execute has
            // run the batch.
            List<Closeable> closeables = new ArrayList<>();
            hyper.execute("INSERT INTO T (ID, NAME, NAME_2, AMOUNT, TS, BIN) VALUES (?, ?, ?, ?, ?, ?)", (c, ps) -> {
                while (rows.next()) {
                    // Parameters are filled from the current row by column name, and NAME_2 is
                    // filled from NAME as well.
                    SqlUtils.copyRow(rows, ps, closeables);
                    ps.addBatch();
                }
                ps.executeBatch();
            });
            for (Closeable c : closeables)
                c.close();
            // Row 2 shows the NULL handling: getDouble reads NULL as 0.0, and the other columns
            // print null.
            assertEquals("1 a a 1.5 86400000 0102|2 null null 0.0 null null|", hyper.parse("SELECT * FROM T ORDER BY ID", rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    byte[] bin = rs.getBytes("BIN");
                    // The timestamp is read first with Long.MIN_VALUE as the default, to detect
                    // NULL, and then again with 0 for the value. The %02x%02x format expects
                    // exactly the two stored bytes, giving 0102.
                    sb.append(rs.getInt("ID")).append(' ').append(rs.getString("NAME")).append(' ').append(rs.getString("NAME_2"))
                            .append(' ').append(rs.getDouble("AMOUNT")).append(' ').append(rs.getTimeStampAsMillis("TS", Long.MIN_VALUE) == Long.MIN_VALUE ? null : rs.getTimeStampAsMillis("TS", 0))
                            .append(' ').append(bin == null ? null : String.format("%02x%02x", bin[0], bin[1])).append('|');
                }
                return sb.toString();
            }));
        }
    }
}
