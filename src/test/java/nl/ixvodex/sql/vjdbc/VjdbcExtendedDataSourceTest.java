/*
 * Tests VjdbcExtendedDataSource against a StandInServer that serves a database called db, backed
 * by an in-memory HSQLDB. The server and the data source are created before each test and closed
 * after it, and one test reopens them itself. The tests cover plain SQL and blob queries, a blob
 * query keyed by a timestamp under a non-default JVM time zone, which failures count as
 * recoverable, and keep-alive on a connection the server never handed out.
 */
package nl.ixvodex.sql.vjdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.TimeZone;

import de.simplicit.vjdbc.VirtualConnection;
import de.simplicit.vjdbc.command.DecoratedCommandSink;
import de.simplicit.vjdbc.servlet.StandInServer;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.util.UrlUserPassword;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VjdbcExtendedDataSourceTest {
    private StandInServer server;
    private VjdbcExtendedDataSource ds;
    /**
     * nanoTime in the name gives each test instance its own in-memory database.
     */
    private final String jdbcUrl = "jdbc:hsqldb:mem:vjdbc" + System.nanoTime();

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer(0);
        server.addDatabase("db", jdbcUrl);
        // Validation on return to the pool sends a keep-alive with every connection handed back.
        ds = new VjdbcExtendedDataSource(UrlUserPassword.create(server.getJdbcUrl("db"), "SA", ""), "test",
                new EmbeddedDatabaseServerTime(), null, (c, sql) -> sql, 2, false, true, null, null);
    }

    @AfterEach
    void close() throws SQLException {
        ds.close();
        server.close();
    }

    @Test
    void sqlAndServletBlobQuery() throws Exception {
        ds.commit("CREATE TABLE t (id INT PRIMARY KEY, b BLOB)");
        byte[] blob = new byte[100000];
        // A simple byte pattern, i * 7 truncated to a byte, so that misplaced bytes show up in the
        // comparison.
        for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7);
        ds.execute("INSERT INTO t (id, b) VALUES (?, ?)", ps -> {
            ps.setInt("id", 1);
            ps.setBytes("b", blob);
        });
        ds.execute("INSERT INTO t (id, b) VALUES (?, ?)", ps -> {
            ps.setInt("id", 2);
            // Row 2 has a NULL blob, for which getBlobInputStream must return null rather than an
            // empty stream.
            ps.setNull("b", java.sql.Types.BLOB);
        });
        assertEquals(2, ds.getInt("SELECT COUNT(*) FROM t"));
        try (BlobInputStream in = ds.getBlobInputStream("SELECT b FROM t WHERE id = ?", ps -> ps.setInt("id", 1))) {
            assertEquals(blob.length, in.getBlobSize());
            assertArrayEquals(blob, in.readAllBytes());
        }
        assertNull(ds.getBlobInputStream("SELECT b FROM t WHERE id = ?", ps -> ps.setInt("id", 2)));
        // Both connections are back in the pool and still work.
        assertEquals(0, ds.getIssuedConnectionCount());
        // Both connections are still open as well as returned, so they were neither dropped nor
        // replaced.
        assertEquals(2, ds.getOpenConnectionCount());
        // testConnection must succeed on the pooled connections after the blob streams have been
        // used.
        ds.testConnection();
    }

    @Test
    void servletBlobQueryByTimestampInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is changed for this test only, and finally restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            // reopened, so that the server's connections start in that zone
            close();
            open();
            // The same millisecond value is bound for the insert and for both lookups, so each
            // path has to convert it the same way for the equality to match.
            long created = 1700000000000L;
            ds.commit("CREATE TABLE t (created TIMESTAMP, b BLOB)");
            ds.execute("INSERT INTO t (created, b) VALUES (?, ?)", ps -> {
                ps.setTimestamp("created", created);
                ps.setBytes("b", new byte[]{5});
            });
            // The count goes through the plain query path and the next lookup through the blob
            // query path, and both must find the row.
            assertEquals(1, ds.getInt("SELECT COUNT(*) FROM t WHERE created = ?", ps -> ps.setTimestamp("created", created)));
            try (BlobInputStream in = ds.getBlobInputStream("SELECT b FROM t WHERE created = ?", ps -> ps.setTimestamp("created", created))) {
                assertArrayEquals(new byte[]{5}, in.readAllBytes());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void recoverableFailures() {
        // A ConnectException as the cause counts as recoverable.
        assertTrue(ds.isRecoverableThrowable(new SQLException("x", new java.net.ConnectException("Connection refused"))));
        // A connection was made, so a 400 answer counts as recoverable too.
        assertTrue(ds.isRecoverableThrowable(new SQLException("Server returned HTTP response code: 400 for URL")));
        // An ordinary SQL error does not count as recoverable.
        assertFalse(ds.isRecoverableThrowable(new SQLException("Table not found")));
    }

    @Test
    void keepAliveOfUnknownConnectionFails() throws Exception {
        try (Connection c = DriverManager.getConnection(jdbcUrl, "SA", "")) {
            // Wraps a direct HSQLDB connection in a virtual connection that the server never
            // handed out, built with 999, a value the error message must name.
            SQLException e = assertThrows(SQLException.class, () -> ds.keepAlive(new VirtualConnection(c, new DecoratedCommandSink(999, null))));
            assertTrue(e.getMessage().contains("999"), e.getMessage());
        }
    }
}
