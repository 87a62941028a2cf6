/*
 * Integration tests for PostgreSqlExtendedDataSource. They share one static data source with two
 * connections, which is opened in setUp and closed in tearDown. The schema is named ixv followed
 * by the current time and holds a blobs table; it is dropped with CASCADE at the end of the run.
 * The tests cover session settings and sequence syntax, blobs read whole or in 1 MiB chunks with
 * change detection through modificationTime, the star rewrite, the listing of server connections,
 * password expiry, unique key violations and the classification of a wrong password.
 */
package nl.ixvodex.sql.postgresql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.EmbeddedDatabaseServerTime;
import nl.ixvodex.sql.ExtendedDatasourceWrapper;
import nl.ixvodex.sql.SQLUniqueConstraintViolationException;
import nl.ixvodex.sql.ServerConnectionInfo;
import nl.ixvodex.util.UrlUserPassword;
import nl.ixvodex.util.io.IORecoverableException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the PostgreSQL server of scripts/start-servers.sh, reached through the system properties
 * ixvodex.postgresql.url, .user and .password. Each run works in a schema of its own.
 */
class PostgreSqlExtendedDataSourceTest {
    private static final String URL = System.getProperty("ixvodex.postgresql.url");
    private static final String USER = System.getProperty("ixvodex.postgresql.user");
    private static final String PASSWORD = System.getProperty("ixvodex.postgresql.password");
    /**
     * The run id names the schema and the role and is part of the application name, so that
     * server-side listings can pick out this run.
     */
    private static final String ID = "ixv" + System.currentTimeMillis();
    /**
     * The accented é is read back as a plain e: the tests expect Test followed by the id.
     */
    private static final String APPLICATION = "Tést " + ID;
    private static PostgreSqlExtendedDataSource ds;

    /**
     * Builds a data source for any user; host1 and os'user, quote included, are read back by the
     * settings and connection-info tests, and the (c, sql) -> sql argument passes SQL through
     * unchanged.
     */
    private static PostgreSqlExtendedDataSource open(String user, String password, int connections) throws SQLException {
        return new PostgreSqlExtendedDataSource(UrlUserPassword.create(URL, user, password), APPLICATION, "os'user", "host1",
                new EmbeddedDatabaseServerTime(), null, (c, sql) -> sql, connections, false, false, false, null);
    }

    @BeforeAll
    static void setUp() throws SQLException {
        // Two connections, which serverConnectionsOfThisDataSource expects to find on the server.
        ds = open(USER, PASSWORD, 2);
        ds.commit("CREATE SCHEMA " + ID);
        ds.commit("CREATE TABLE " + ID + ".blobs (id INTEGER PRIMARY KEY, data BYTEA, modificationTime TIMESTAMP)");
    }

    @AfterAll
    static void tearDown() throws SQLException {
        // ds stays null if opening failed in setUp, and then there is nothing to drop or close.
        if (ds == null) return;
        // CASCADE also removes the table and sequence created inside the schema.
        ds.commit("DROP SCHEMA " + ID + " CASCADE");
        ds.close();
    }

    /**
     * Seeding Random with the id makes each id's content reproducible; 1_000_000 is the starting
     * modificationTime, which assertChangeDetected later changes to 2_000_000.
     */
    private static byte[] insertBlob(int id, int size) throws SQLException {
        byte[] data = new byte[size];
        new Random(id).nextBytes(data);
        ds.execute("INSERT INTO " + ID + ".blobs (id, data, modificationTime) VALUES (?, ?, ?)", ps -> {
            ps.setInt(1, id);
            ps.setBytes(2, data);
            ps.setTimestamp(3, 1_000_000L);
        });
        return data;
    }

    private static BlobInputStream blob(int id) throws SQLException {
        // The parameter is bound by name here; blobsInOneGoAndChunked also tries binding by index.
        return ds.getBlobInputStream("SELECT data FROM " + ID + ".blobs WHERE id = ?", ps -> ps.setInt("id", id));
    }

    /**
     * The first read fetches the first 1 MiB chunk; a change of the row's modificationTime is
     * then reported after the last chunk.
     */
    private static void assertChangeDetected(BlobInputStream in, int id, byte first) throws Exception {
        // Reading one byte starts the stream before the row is changed, and readAllBytes must then
        // fail with exactly this message.
        assertEquals(first, (byte) in.read());
        ds.execute("UPDATE " + ID + ".blobs SET modificationTime = ? WHERE id = ?", ps -> {
            ps.setTimestamp(1, 2_000_000L);
            ps.setInt(2, id);
        });
        IORecoverableException e = assertThrows(IORecoverableException.class, in::readAllBytes);
        assertEquals("blob changed while reading", e.getMessage());
    }

    @Test
    void sessionSettingsAndSequences() throws SQLException {
        // Sessions are expected to run in the UTC time zone.
        assertEquals("UTC", ds.getString("SELECT current_setting('TimeZone')"));
        // The application name is followed by the host name and the OS user name, with semicolons
        // between them.
        assertEquals("Test " + ID + ";host1;os'user", ds.getString("SELECT current_setting('application_name')"));
        ds.commit("CREATE SEQUENCE " + ID + ".seq");
        // A new sequence starts at 1, so the following NEXT 3 VALUES must return three rows with
        // 2, 3 and 4.
        assertEquals(1, ds.getInt("SELECT NEXT VALUE FOR " + ID + ".seq"));
        List<Long> values = ds.parse("SELECT NEXT 3 VALUES FOR " + ID + ".seq", rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) list.add(rs.getLong(1));
            return list;
        });
        assertEquals(List.of(2L, 3L, 4L), values);
    }

    @Test
    void blobsInOneGoAndChunked() throws Exception {
        byte[] small = insertBlob(1, 1000);
        // 1 MiB + 500 000 bytes needs two chunks, the second of them partial, while the 1000-byte
        // blob is read in one go.
        byte[] large = insertBlob(2, 1024 * 1024 + 500_000);
        try (BlobInputStream in = blob(1)) {
            assertArrayEquals(small, in.readAllBytes());
        }
        try (BlobInputStream in = blob(2)) {
            assertEquals(large.length, in.getBlobSize());
            assertArrayEquals(large, in.readAllBytes());
        }
        // bound by index from 1, as for the length query
        try (BlobInputStream in = ds.getBlobInputStream("SELECT data FROM " + ID + ".blobs WHERE id = ?", ps -> ps.setInt(1, 2))) {
            assertArrayEquals(large, in.readAllBytes());
        }
        // A fresh stream is opened because the previous one was read to the end.
        try (BlobInputStream in = blob(2)) {
            assertChangeDetected(in, 2, large[0]);
        }
    }

    @Test
    void chunkedBlobThroughConnection() throws Exception {
        // 1 MiB + 1000 bytes, so the stream on the connection also has to fetch a second, small
        // chunk.
        byte[] large = insertBlob(4, 1024 * 1024 + 1000);
        String sql = "SELECT data FROM " + ID + ".blobs WHERE id = ?";
        try (DefaultExtendedConnection c = ds.getConnection()) {
            // Both streams are opened on the same held connection, one after another, each closed
            // before the next.
            try (BlobInputStream in = c.getBlobInputStream(sql, ps -> ps.setInt(1, 4))) {
                assertArrayEquals(large, in.readAllBytes());
            }
            try (BlobInputStream in = c.getBlobInputStream(sql, ps -> ps.setInt(1, 4))) {
                assertChangeDetected(in, 4, large[0]);
            }
        }
    }

    /** Text after the table stays as written; several tables or an alias keep their star. */
    @Test
    void starSelectRewrite() throws Exception {
        // The quoted tab and double space and the line comment check that the text after the table
        // stays as written.
        String sql = "SELECT * FROM t WHERE a = 'x  y\tz' -- note\nAND b = ?";
        assertEquals(sql.replace("SELECT *", "SELECT t.*"), PostgreSqlSqlPreprocessor.INSTANCE.apply(sql));
        for (String s : new String[]{"SELECT * FROM a, b WHERE a.id = b.id", "SELECT * FROM a x WHERE x.id = ?"})
            assertEquals(s, PostgreSqlSqlPreprocessor.INSTANCE.apply(s));
    }

    @Test
    void serverConnectionsOfThisDataSource() throws SQLException {
        // Only entries with this run's application name are counted, since other sessions on the
        // server are listed as well.
        int count = 0;
        for (ServerConnectionInfo info : ds.getServerConnectionsInfos().getInfos()) {
            if (!info.getApplicationName().equals("Test " + ID)) continue;
            count++;
            assertEquals("host1", info.getHostName());
            assertEquals("os'user", info.getOsUserName());
            assertEquals(USER, info.getUserName());
        }
        // Both pooled connections of ds must be open on the server.
        assertEquals(2, count);
    }

    @Test
    void passwordExpiryTime() throws SQLException {
        // The main user has no password expiry, which is reported as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, ds.getPasswordExpiryTime());
        String role = ID + "_user";
        // The role's VALID UNTIL time is expected back as epoch milliseconds below; the data
        // source is closed before finally drops the role.
        ds.commit("CREATE ROLE " + role + " LOGIN PASSWORD 'expiring' VALID UNTIL '2100-01-01 00:00:00+00'");
        try (PostgreSqlExtendedDataSource expiring = open(role, "expiring", 1)) {
            assertEquals(4102444800000L, expiring.getPasswordExpiryTime());
            // The wrapper must pass on the same expiry time.
            assertEquals(4102444800000L, new ExtendedDatasourceWrapper(expiring).getPasswordExpiryTime());
        } finally {
            ds.commit("DROP ROLE " + role);
        }
    }

    @Test
    void uniqueKeyViolationAndWrongPassword() throws SQLException {
        insertBlob(3, 10);
        // Repeating id 3 breaks the primary key.
        assertThrows(SQLUniqueConstraintViolationException.class, () -> insertBlob(3, 10));
        SQLException e = assertThrows(SQLException.class, () -> open(USER, PASSWORD + "-wrong", 1));
        // The wrong password must be recognised as a user or password failure and must not be
        // classed as recoverable.
        assertTrue(ds.isUserPasswordException(e), e::toString);
        assertFalse(e instanceof SQLRecoverableException, e::toString);
    }
}
