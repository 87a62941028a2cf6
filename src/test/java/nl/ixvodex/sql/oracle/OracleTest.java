/*
 * Tests Oracle-specific pieces without a database: OracleSqlPreprocessor, which rewrites portable
 * SQL into Oracle syntax, and the timestamp encoding of OracleExtendedStatement, which is checked
 * by decoding its bytes with the Oracle driver's TIMESTAMP. The last test needs a system property
 * naming an unreachable address, and it checks that building a data source there fails with
 * SQLException within 20 seconds.
 */
package nl.ixvodex.sql.oracle;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.UrlUserPassword;

import oracle.sql.TIMESTAMP;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OracleTest {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    @Test
    void preprocessor() throws Exception {
        OracleSqlPreprocessor p = OracleSqlPreprocessor.INSTANCE;
        // NEXT VALUE FOR becomes seq.nextval selected from DUAL; the NEXT 5 VALUES form adds
        // connect by level <=5, so that one row comes back per value.
        assertEquals("SELECT seq.nextval FROM DUAL", p.apply("SELECT NEXT VALUE FOR seq"));
        assertEquals("SELECT seq.nextval FROM DUAL connect by level <=5", p.apply("SELECT NEXT 5 VALUES FOR seq"));
        // Only whole words are replaced, so MY_CHAR_LENGTH stays; CHAR_LENGTH and OCTET_LENGTH
        // both map to LENGTH.
        assertEquals("SELECT LENGTH(a), LENGTH(b), MY_CHAR_LENGTH FROM t", p.apply("SELECT CHAR_LENGTH(a), OCTET_LENGTH(b), MY_CHAR_LENGTH FROM t"));
        // A lone star over a single table becomes t.*, and the extra spaces around the star
        // collapse, while the newline and the rest of the statement stay.
        assertEquals("SELECT t.* FROM t\nWHERE LENGTH(a) = ?", p.apply("SELECT  *  FROM t\nWHERE CHAR_LENGTH(a) = ?"));
        // A star followed by further columns is left untouched.
        assertEquals("SELECT *, a FROM t", p.apply("SELECT *, a FROM t"));
    }

    /** Text after the table stays as written; several tables or an alias keep their star. */
    @Test
    void preprocessorStarSelect() throws Exception {
        OracleSqlPreprocessor p = OracleSqlPreprocessor.INSTANCE;
        // The quoted spaces, tab and newline and the line comment check that nothing after the
        // table name is normalised.
        String sql = "SELECT * FROM t WHERE a = 'x  y\tz\n' -- note\nAND b = ?";
        assertEquals(sql.replace("SELECT *", "SELECT t.*"), p.apply(sql));
        for (String s : new String[]{"SELECT * FROM a, b WHERE a.id = b.id", "SELECT * FROM a x WHERE x.id = ?"})
            assertEquals(s, p.apply(s));
    }

    /**
     * Encodes a GMT calendar with toBytes, checks the length of the encoding, and decodes it
     * through the driver's TIMESTAMP, returning milliseconds so that the round trip can be
     * compared with the input.
     */
    private static long toMillisThroughDriver(long millis, int length) throws SQLException {
        FastGregorianCalendar calendar = new FastGregorianCalendar(GMT, Locale.ROOT);
        calendar.setTimeInMillis(millis);
        byte[] bytes = OracleExtendedStatement.toBytes(calendar);
        assertEquals(length, bytes.length);
        return new TIMESTAMP(bytes).timestampValue(Calendar.getInstance(GMT)).getTime();
    }

    @Test
    void timestampBytes() throws SQLException {
        // 2024-03-05 06:07:08 GMT
        long millis = 1709618828000L;
        FastGregorianCalendar calendar = new FastGregorianCalendar(GMT, Locale.ROOT);
        calendar.setTimeInMillis(millis);
        assertArrayEquals(new byte[]{120, 124, 3, 5, 7, 8, 9}, OracleExtendedStatement.toBytes(calendar));
        // A time in whole seconds gives the 7-byte form, and adding 250 ms gives the 11-byte form;
        // both must decode back to the exact millisecond value.
        assertEquals(millis, toMillisThroughDriver(millis, 7));
        assertEquals(millis + 250, toMillisThroughDriver(millis + 250, 11));
    }

    @Test
    void unreachableServer() {
        // When the property is missing the test fails at assertNotNull rather than being skipped.
        String address = System.getProperty("ixvodex.unreachable.address");
        assertNotNull(address);
        // The constructor runs in a separate thread that is abandoned after 20 seconds, so it must
        // give up on the unreachable address with an SQLException within that time.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(SQLException.class, () ->
                new OracleExtendedDataSource(UrlUserPassword.create("jdbc:oracle:thin:@//" + address + "/XE", "u", "p"), "test", "os", "host",
                        new EmbeddedDatabaseServerTime(), null, (c, sql) -> sql, TriFunction.NULL, 1, false, false, false, null)));
    }
}
