/*
 * Round-trips query results through dBase files. An HSQLDB table is exported with
 * ResultSetUtils.copyResultSetToDbf into a byte array, and DBaseFileReader wrapped in a
 * DBaseResultSet reads it back. The tests check column types, values, null handling, label lookups
 * and cursor rules for both the .dbf and .dbz targets. Further tests check that export rejects bad
 * columns, that a header written by DBaseFileWriter yields DATE metadata, and that a CSV file
 * loads into a memory database. Writer and reader share one charset and the ZONE constant, so
 * stored timestamps compare equal after reading.
 */
package nl.ixvodex.sql.dbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.ResultSetUtils;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseColumnType;
import nl.ixvodex.util.io.DBaseFileReader;
import nl.ixvodex.util.io.DBaseFileWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBaseTest {

    /**
     * The same zone is passed to every writer and reader, so the stored wall-clock time maps back
     * to the same instant.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Amsterdam");
    /**
     * The .789 fraction makes the Timestamp equality checks also cover milliseconds.
     */
    private static final Timestamp TS = Timestamp.valueOf("2024-07-01 12:34:56.789");

    @TempDir
    Path dir;

    /** Exports an HSQLDB query with text, int, double, boolean and timestamp columns, nulls included. */
    private static byte[] export(String target) throws Exception {
        try (ExtendedDataSource ds = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            ds.commit("CREATE TABLE T (NAME VARCHAR(20), N INT, X DOUBLE, B BOOLEAN, TS TIMESTAMP)");
            // Row 1 is fully filled and has a non-ASCII é; row 2 has a NULL X and TS; row 3 has a
            // NULL NAME, N and B.
            Object[][] rows = {{"Café", -5, 2.5, true, TS}, {"x", 300, null, false, null}, {null, null, -1.25, null, TS}};
            for (Object[] row : rows) {
                ds.execute("INSERT INTO T (NAME, N, X, B, TS) VALUES (?, ?, ?, ?, ?)", ps -> {
                    for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
                });
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // NULLS LAST orders the rows -5, 300, then the NULL row, which is the order the
            // read-back test walks. The target name picks the file format.
            ds.executeQuery("SELECT * FROM T ORDER BY N NULLS LAST", rs -> ResultSetUtils.copyResultSetToDbf(rs, "T", out, target, StandardCharsets.UTF_8, ZONE));
            return out.toByteArray();
        }
    }

    /** Duplicate names and types without a dBase field abort the export. */
    @Test
    void exportRejectsDuplicateAndUnsupportedColumns() throws Exception {
        try (ExtendedDataSource ds = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            ds.commit("CREATE TABLE U (A INT, V VARBINARY(4))");
            ds.execute("INSERT INTO U (A, V) VALUES (?, ?)", ps -> {
                ps.setInt(1, 1);
                ps.setBytes(2, new byte[]{1});
            });
            // The repeated A is expected to raise IllegalArgumentException, and the VARBINARY
            // column V an UnsupportedOperationException whose message names it; the check at the
            // next step tells the two cases apart by whether the SQL contains V.
            for (String sql : new String[]{"SELECT A, A FROM U", "SELECT V FROM U"}) {
                RuntimeException e = assertThrows(RuntimeException.class, () -> ds.executeQuery(sql,
                        rs -> ResultSetUtils.copyResultSetToDbf(rs, "U", new ByteArrayOutputStream(), "u.dbf", StandardCharsets.UTF_8, ZONE)));
                assertTrue(sql.contains("V") ? e instanceof UnsupportedOperationException && e.getMessage().contains("column V") : e instanceof IllegalArgumentException, sql + ": " + e);
            }
        }
    }

    /**
     * Decodes with the same UTF-8 charset and zone as the export; the name passed here appears in
     * error messages, as the findColumn test checks.
     */
    private static DBaseResultSet read(byte[] file, String name) throws Exception {
        return new DBaseResultSet(new DBaseFileReader(new ByteArrayInputStream(file), name, StandardCharsets.UTF_8, ZONE));
    }

    @Test
    void exportAndReadBackDbfAndDbz() throws Exception {
        // The upper-case t.DBZ gets a display size of 4 below, so the extension is expected to
        // select dbz format regardless of case.
        for (String target : new String[]{"t.dbf", "t.DBZ"}) {
            try (DBaseResultSet rs = read(export(target), target)) {
                int[] types = {Types.VARCHAR, Types.INTEGER, Types.DOUBLE, Types.BOOLEAN, Types.TIMESTAMP};
                for (int i = 0; i < types.length; i++) assertEquals(types[i], rs.getMetaData().getColumnType(i + 1), target);
                // dbz keeps text as a dictionary (longest value 4); dbf as 4 chars of up to 3 UTF-8 bytes
                assertEquals(target.endsWith("DBZ") ? 4 : 12, rs.getMetaData().getColumnDisplaySize(1), target);

                assertTrue(rs.next(), target);
                assertEquals("Café", rs.getString(1));
                assertEquals(-5, rs.getInt(2));
                assertEquals(2.5, rs.getDouble(3));
                assertTrue(rs.getBoolean(4));
                assertEquals(TS, rs.getTimestamp(5));

                assertTrue(rs.next());
                assertEquals("x", rs.getString(1));
                assertEquals(300, rs.getInt(2));
                // The two-argument getDouble returns the given default -1 for NULL and sets
                // wasNull.
                assertEquals(-1, rs.getDouble(3, -1));
                assertTrue(rs.wasNull());
                // A stored false reads as false with wasNull false; the NULL boolean in row 3 also
                // reads false, but wasNull is true.
                assertFalse(rs.getBoolean(4));
                assertFalse(rs.wasNull());
                assertNull(rs.getTimestamp(5));

                assertTrue(rs.next());
                assertNull(rs.getString(1));
                // A NULL integer reads as 0, so wasNull is the only way to tell it from a stored
                // zero.
                assertEquals(0, rs.getInt(2));
                assertTrue(rs.wasNull());
                assertEquals(-1.25, rs.getDouble(3));
                assertFalse(rs.getBoolean(4));
                assertTrue(rs.wasNull());
                assertEquals(TS, rs.getTimestamp(5));
                assertFalse(rs.next(), target);
            }
        }
    }

    /** BIGINT values beyond the int range keep their value, as dbf text and as dbz binary. */
    @Test
    void exportKeepsBigintBeyondIntRange() throws Exception {
        try (ExtendedDataSource ds = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            ds.commit("CREATE TABLE L (ID BIGINT)");
            // 5,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so it survives only if
            // stored as a long; -1 checks the sign.
            for (long id : new long[]{5_000_000_000L, -1})
                ds.execute("INSERT INTO L (ID) VALUES (?)", ps -> ps.setLong(1, id));
            for (String target : new String[]{"l.dbf", "l.dbz"}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The descending order matches the order of the expected values read back below.
                ds.executeQuery("SELECT ID FROM L ORDER BY ID DESC", rs -> ResultSetUtils.copyResultSetToDbf(rs, "L", out, target, StandardCharsets.UTF_8, ZONE));
                try (DBaseResultSet rs = read(out.toByteArray(), target)) {
                    for (long id : new long[]{5_000_000_000L, -1}) {
                        assertTrue(rs.next(), target);
                        assertEquals(id, rs.getLong(1), target);
                    }
                }
            }
        }
    }

    @Test
    void labelLookupsAndWasNullRule() throws Exception {
        try (DBaseResultSet rs = read(export("t.dbf"), "t.dbf")) {
            assertTrue(rs.next());
            // wasNull is invalid after a cursor move until a getter runs
            assertThrows(SQLException.class, rs::wasNull);
            // Labels are matched regardless of case: "name", "x" and "ts" find NAME, X and TS.
            assertEquals("Café", rs.getString("name"));
            assertEquals(-5, rs.getInt("N"));
            assertEquals(2.5, rs.getDouble("x"));
            assertTrue(rs.getBoolean("B"));
            assertEquals(TS, rs.getTimestamp("ts"));
            // findColumn gives the 1-based index, 5 for TS; an unknown label raises SQLException
            // naming both the label and the file.
            assertEquals(5, rs.findColumn("TS"));
            SQLException e = assertThrows(SQLException.class, () -> rs.findColumn("MISSING"));
            assertTrue(e.getMessage().contains("MISSING") && e.getMessage().contains("t.dbf"), e.getMessage());
        }
    }

    /** Forward only, the row number follows the cursor, and wasNull is reset by a non-null timestamp. */
    @Test
    void cursorRowAndWasNull() throws Exception {
        try (DBaseResultSet rs = read(export("t.dbf"), "t.dbf")) {
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
            assertThrows(SQLException.class, rs::last);
            // getRow is 0 before the first next(), counts 1 to 3 on the rows, and returns to 0
            // once next() has returned false.
            assertEquals(0, rs.getRow());
            assertTrue(rs.next());
            assertEquals(1, rs.getRow());
            assertTrue(rs.next());
            // The NULL timestamp in row 2 sets wasNull, so the later check shows that row 3's
            // non-null read clears it.
            assertNull(rs.getTimestamp(5));
            assertTrue(rs.next());
            assertEquals(3, rs.getRow());
            assertEquals(TS, rs.getTimestamp(5));
            assertFalse(rs.wasNull());
            assertFalse(rs.next());
            assertEquals(0, rs.getRow());
        }
    }

    @Test
    void dateColumnTypeName() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only a header with one DATE column of length 8 is written and no rows, yet the reader
        // still reports the type from the header.
        DBaseFileWriter writer = new DBaseFileWriter(out, "d.dbf", StandardCharsets.UTF_8, ZONE);
        writer.addColumnsBasedOn(new DBaseColumn[]{new DBaseColumn(null, "D", DBaseColumnType.DATE, 0, 8, 0, null, null, null, null, 0)});
        writer.writeHeader();
        try (DBaseResultSet rs = read(out.toByteArray(), "d.dbf")) {
            assertEquals(Types.DATE, rs.getMetaData().getColumnType(1));
            assertEquals("DATE", rs.getMetaData().getColumnTypeName(1));
        }
    }

    /** The CSV is read as ISO-8859-1 by createMemoryDatabaseFromCsvFile. */
    @Test
    void loadCsvIntoMemoryDatabase() throws Exception {
        File csv = dir.resolve("items.csv").toFile();
        // The header is followed by three rows: row 2 has an empty NAME, and row 3 quotes a value
        // holding a comma and doubled quotes.
        Files.write(csv.toPath(), "ID,NAME,PRICE\r\n1,Café,2.5\r\n2,,3\r\n3,\"Tea, \"\"green\"\"\",4.25\r\n".getBytes(StandardCharsets.ISO_8859_1));
        try (ExtendedDataSource ds = SqlUtils.createMemoryDatabaseFromCsvFile(csv, "ITEMS")) {
            String rows = ds.parse("SELECT ID, NAME, PRICE FROM ITEMS ORDER BY ID", rs -> {
                StringBuilder s = new StringBuilder();
                while (rs.next()) s.append(rs.getInt(1) + 1).append('|').append(rs.getString(2)).append('|').append(rs.getDouble(3)).append(';');
                return s.toString();
            });
            assertEquals("2|Café|2.5;3|null|3.0;4|Tea, \"green\"|4.25;", rows);
        }
    }
}
