/*
 * Each test builds its own data source and closes it with try-with-resources. hyper() gives a new
 * one-connection in-memory HSQLDB database, while the space analysis uses Derby in a temporary
 * directory. analyseTableSpace captures the analyser's output by attaching an appender to its
 * Log4j logger, then removes the appender and restores the level in finally. namesLookup needs no
 * database at all; it shows how repeated column names get numbered suffixes and how optional names
 * are told apart.
 */
package nl.ixvodex.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.sql.derby.DerbyExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;
import nl.ixvodex.util.ReadOnlyHashSet;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SqlScriptWriter, DatabaseTableSpaceAnalyser, ExtendedDatasourceWrapper, MemoryResultSetMetaData and Names. */
class SqlToolsTest {

    /**
     * A new directory for each test holds the Derby database used by analyseTableSpace.
     */
    @TempDir
    Path dir;

    /**
     * One connection is enough because each test runs on a single thread.
     */
    private static ExtendedDataSource hyper() throws SQLException {
        return new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create();
    }

    @Test
    void writeCreateTables() throws Exception {
        try (ExtendedDataSource ds = hyper()) {
            ds.commit("CREATE TABLE P (ID INT, NAME VARCHAR(20))");
            ds.commit("CREATE TABLE Q (\"A B\" BIGINT)");
            StringWriter out = new StringWriter();
            // The writer is closed before out is read below.
            try (ExtendedConnection c = ds.getConnection(); SqlScriptWriter writer = new SqlScriptWriter(out)) {
                writer.writeCreateTables(c);
            }
            // INT comes out as INTEGER, and the quoted name "A B" stays quoted; line separators
            // are normalized to "\n" so the check holds on any platform.
            assertEquals("CREATE TABLE P(\n    ID INTEGER,\n    NAME VARCHAR(20)\n)\nCREATE TABLE Q(\n    \"A B\" BIGINT\n)\n",
                    out.toString().replace(System.lineSeparator(), "\n"));
        }
    }

    /** Fixed columns count size times rows, variable ones their lengths (at least 1), LOBs getLobSize. */
    @Test
    void analyseTableSpace() throws Exception {
        List<String> lines = new ArrayList<>();
        // The cast to the Log4j core Logger gives access to addAppender and setLevel.
        Logger logger = (Logger) LogManager.getFormatterLogger(DatabaseTableSpaceAnalyser.class);
        // Keeps the formatted text of every event so the lines can be compared exactly.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        logger.addAppender(appender);
        // The old level is saved so the finally block can restore it for other tests.
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        try (ExtendedDataSource ds = new DerbyExtendedDataSource.Builder().setDir(dir.resolve("db").toFile()).setCreateIfNotExist(true).create()) {
            // M mixes fixed-size, char, varchar and blob columns, one of each kind the analyser
            // sizes differently.
            ds.commit("CREATE TABLE M (ID INT NOT NULL, S SMALLINT NOT NULL, C CHAR(3), NAME VARCHAR(20), DATA BLOB)");
            ds.commit("CREATE TABLE F (ID INT NOT NULL)");
            ds.commit("CREATE TABLE E (NAME VARCHAR(20))");
            // Row 2 has a null NAME, and only row 0 gets a 10-byte blob.
            String[] names = {"ab", "abcd", null};
            for (int i = 0; i < 3; i++) {
                int row = i;
                ds.execute("INSERT INTO M (ID, S, NAME, DATA) VALUES (?, ?, ?, ?)", ps -> {
                    ps.setInt("ID", row);
                    ps.setInt("S", row);
                    ps.setString("NAME", names[row]);
                    ps.setBytes("DATA", row == 0 ? new byte[10] : null);
                });
                // F gets rows 0 and 1 only; E stays empty.
                if (row < 2)
                    ds.execute("INSERT INTO F (ID) VALUES (?)", ps -> ps.setInt("ID", row));
            }
            // ID 3*4, S 3*2, C 3*(1+2+3), NAME 2+4+1, DATA 68+8+8
            assertEquals(127, DatabaseTableSpaceAnalyser.runTable(ds, "M"));
            // 12 + 6 + 18 + 7 + 84 = 127; the line gives the table total first, then each column,
            // separated by ';'.
            assertEquals("Table M : 3 rows 127 B;ID 12 B;S 6 B;C 18 B;NAME 7 B;DATA 84 B", lines.get(0));
            lines.clear();
            // Analyses every table and logs a line for each, then the totals.
            DatabaseTableSpaceAnalyser.run(ds);
            // An empty table gets a line with no size after "0 rows".
            assertTrue(lines.contains("Table E :  0 rows "), lines.toString());
            // Two INT rows of 4 bytes each give 8 B.
            assertTrue(lines.contains("Table F : 2 rows 8 B;ID 8 B"), lines.toString());
            // 135 = 127 for M + 8 for F + 0 for E.
            assertTrue(lines.contains("Calculated database size 135 B"), lines.toString());
            assertTrue(lines.get(lines.size() - 1).startsWith("Actual database size "), lines.toString());
        } finally {
            // Runs even when an assertion fails, so the logger is left as it was.
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
    }

    @Test
    void wrapperForwardsToDataSource() throws Exception {
        try (ExtendedDataSource ds = hyper(); ExtendedDataSource wrapper = new ExtendedDatasourceWrapper(ds)) {
            wrapper.commit("CREATE TABLE T (ID INT, NAME VARCHAR(5))");
            wrapper.execute("INSERT INTO T (ID, NAME) VALUES (?, ?)", ps -> {
                ps.setInt("ID", 7);
                ps.setString("NAME", "x");
            });
            // The row inserted through the wrapper is read from ds directly, so both reach the
            // same database.
            assertEquals(7, ds.getInt("SELECT ID FROM T"));
            assertEquals("x", wrapper.getString("SELECT NAME FROM T WHERE ID = ?", ps -> ps.setInt("ID", 7)));
            assertEquals("HSQLDB", wrapper.getDatabaseTypeName());
            assertTrue(wrapper.tableExists("T"));
            assertEquals(2, wrapper.getTableMetaData("T").getColumnCount());
            // Metadata calls such as the URL must come from the wrapped data source.
            assertEquals(ds.getUrl(), wrapper.getUrl());
        }
    }

    @Test
    void metaDataSnapshotAndFilters() throws Exception {
        try (ExtendedDataSource ds = hyper()) {
            ds.commit("CREATE TABLE T (ID INT, NAME VARCHAR(5), TS TIMESTAMP, V INT)");
            // The label "depth#m" is expected to be cut at '#', so the snapshot shows "depth".
            MemoryResultSetMetaData m = ds.parse("SELECT ID, NAME AS \"depth#m\", TS, V FROM T", rs -> new MemoryResultSetMetaData(rs.getMetaData()));
            assertEquals("depth", m.getColumnLabel(2));
            // containsColumn ignores case.
            assertTrue(m.containsColumn("DEPTH"));
            assertEquals(Timestamp.class.getName(), m.getColumnClassName(3));
            // ensureInMemory returns a snapshot as it is, without copying it.
            assertSame(m, MemoryResultSetMetaData.ensureInMemory(m));
            assertEquals(m, new MemoryResultSetMetaData(m));
            // The predicate gets 1-based column numbers, so columns 2 and 4 (depth and V) remain.
            MemoryResultSetMetaData even = m.filter(c -> c % 2 == 0);
            assertArrayEquals(new String[]{"depth", "V"}, even.getColumnLabels());
            // The filtered snapshot renumbers its columns: column 2 is now V, an INTEGER.
            assertEquals(Types.INTEGER, even.getColumnType(2));
            assertFalse(even.containsColumn("ID"));
            // Index 3 is past the two remaining columns and must throw.
            assertThrows(IllegalArgumentException.class, () -> even.getColumnType(3));
            assertArrayEquals(new String[]{"TS"}, m.filterForColumnType(t -> t == Types.TIMESTAMP).getColumnLabels());
            assertArrayEquals(new String[]{"ID", "depth"}, m.filterForColumnLabel(l -> l.startsWith("d") || l.equals("ID")).getColumnLabels());
            // remain keeps the columns whose label is in the set; the set hashes names ignoring
            // case, so "v" and "id" keep ID and V, in metadata order.
            assertArrayEquals(new String[]{"ID", "V"}, m.remain(new ReadOnlyHashSet<>(new String[]{"v", "id"}, TextUtils::hash32IgnoreCase)).getColumnLabels());
            // get is zero-based here: index 1 is the second column, depth.
            assertEquals("depth", new Names(m, new String[0], "").get(1));
        }
    }

    @Test
    void namesLookup() throws Exception {
        // "a" appears at columns 1 and 3; the second array holds optional names, and the SQL text
        // is used for error messages.
        Names names = new Names(new String[]{"a", "B", "a"}, new String[]{"opt"}, "SELECT a, B, a FROM t");
        // A repeated name gets the suffix _2, so a_2 resolves to column 3 and plain "a" to column
        // 1.
        assertEquals(3, names.find("a_2"));
        assertEquals(1, names.find("a"));
        // Lookup ignores case: "b" and "A" both resolve.
        assertEquals(2, names.find("b"));
        assertEquals(1, names.find("A"));
        // A name from the optional array gives a negative result, here -2, and contains does not
        // report it.
        assertEquals(-2, names.find("OPT"));
        assertTrue(names.contains("B"));
        assertFalse(names.contains("opt"));
        // An unknown name must fail with a message starting "Can not find".
        assertTrue(assertThrows(SQLException.class, () -> names.find("x")).getMessage().startsWith("Can not find x"));
        // With no names, "SELECT ?" must fail as invalid sql, while "SELECT 1" below must fail as
        // unresolvable.
        assertTrue(assertThrows(SQLException.class, () -> new Names(new String[0], new String[0], "SELECT ?").find("a")).getMessage().startsWith("Invalid sql"));
        assertTrue(assertThrows(SQLException.class, () -> new Names(new String[0], new String[0], "SELECT 1").find("a")).getMessage().startsWith("Can not resolve"));
    }
}
