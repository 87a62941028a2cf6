/*
 * Tests how SqlServerSqlPreprocessor rewrites portable SQL into SQL Server syntax. It also checks
 * that building SqlServerExtendedDataSource against an unreachable address, named by a system
 * property, fails with SQLException within 20 seconds.
 */
package nl.ixvodex.sql.sqlserver;

import java.sql.SQLException;
import java.time.Duration;

import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.util.UrlUserPassword;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SqlServerTest {
    @Test
    void preprocessor() throws Exception {
        SqlServerSqlPreprocessor p = SqlServerSqlPreprocessor.INSTANCE;
        // NEXT n VALUES becomes a recursive CTE that counts from 1 to n with no recursion limit,
        // so NEXT VALUE FOR is evaluated once per row; for n = 3 the CTE yields three rows.
        assertEquals("WITH CTE AS (SELECT 1 as Number UNION ALL SELECT Number+1 FROM CTE WHERE Number < 3) SELECT NEXT VALUE FOR seq FROM CTE OPTION (MAXRECURSION 0)",
                p.apply("SELECT NEXT 3 VALUES FOR seq"));
        // The single-value form is already valid here and stays unchanged.
        assertEquals("SELECT NEXT VALUE FOR seq", p.apply("SELECT NEXT VALUE FOR seq"));
        // Each whole word maps separately, with ROWID becoming %%LockRes%% and CURRENT_TIMESTAMP
        // becoming SYSUTCDATETIME(), while MY_ROWID is not a whole-word match and stays.
        assertEquals("SELECT LEN(a), DATALENGTH(b), %%LockRes%%, SYSUTCDATETIME(), MY_ROWID FROM t",
                p.apply("SELECT CHAR_LENGTH(a), OCTET_LENGTH(b), ROWID, CURRENT_TIMESTAMP, MY_ROWID FROM t"));
    }

    @Test
    void unreachableServer() {
        String address = System.getProperty("ixvodex.unreachable.address");
        assertNotNull(address);
        // The URL turns encryption off, and the constructor must fail with SQLException before the
        // 20-second limit ends the thread.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(SQLException.class, () ->
                new SqlServerExtendedDataSource(UrlUserPassword.create("jdbc:sqlserver://" + address + ";databaseName=x;encrypt=false", "u", "p"), "test", "os", "host",
                        new EmbeddedDatabaseServerTime(), null, (c, sql) -> sql, 1, false, false, false, null, false)));
    }
}
