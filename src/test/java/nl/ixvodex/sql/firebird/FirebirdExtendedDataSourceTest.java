/*
 * Runs FirebirdExtendedDataSource against a live Firebird server, and each test puts its database
 * file in a JUnit temporary directory. The tests create a file on demand, store a blob and read it
 * back by handle, and check that a committed insert on one pooled connection is seen by another.
 * They also check that a duplicate primary key becomes SQLUniqueConstraintViolationException, that
 * a database can be built from a CSV file, and that opening a missing file fails when creation is
 * off.
 */
package nl.ixvodex.sql.firebird;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Random;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.SQLUniqueConstraintViolationException;
import nl.ixvodex.sql.SqlUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the Firebird 3 server of scripts/start-servers.sh on localhost:3050.
 */
class FirebirdExtendedDataSourceTest {
    /**
     * JUnit injects a fresh directory for each test, so the fixed file names used below never meet
     * a database left by another test.
     */
    @TempDir
    Path dir;

    @Test
    void blobByIdAndCommitSeenByOtherConnection() throws Exception {
        File fdb = dir.resolve("test.fdb").toFile();
        // The fixed seed makes the random content the same on every run, so a failing comparison
        // can be repeated.
        byte[] data = new byte[200_000];
        new Random(9).nextBytes(data);
        // Two connections are needed so that c1 and c2 below can both be held at once;
        // createIfNotExist lets the builder create the missing file, which the next assertion
        // checks.
        try (FirebirdExtendedDataSource ds = new FirebirdExtendedDataSource.Builder().setFdb(fdb).setConnectionCount(2).setCreateIfNotExist(true).create()) {
            assertTrue(fdb.isFile());
            ds.commit("CREATE TABLE t (id INTEGER NOT NULL PRIMARY KEY, data BLOB SUB_TYPE 0)");
            ds.execute("INSERT INTO t (id, data) VALUES (?, ?)", ps -> {
                ps.setInt(1, 1);
                ps.setBytes(2, data);
            });
            assertTrue(ds.isBlobHandleSupported());
            // The handle is taken while the result set is open and used after parse returns, so
            // the test depends on it staying valid after that.
            long blobId = ds.parse("SELECT data FROM t WHERE id = ?", ps -> ps.setInt(1, 1), rs -> {
                assertTrue(rs.next() && rs.isBlobHandleSupported());
                return rs.getBlobHandle(1);
            });
            try (BlobInputStream in = ds.getBlobInputStream(blobId)) {
                assertArrayEquals(data, in.readAllBytes());
            }

            // c2 counts rows before c1 inserts, then sees row 2 right after c1.commit without
            // committing itself, so a commit on one pooled connection shows on another.
            try (DefaultExtendedConnection c1 = ds.getConnection(); DefaultExtendedConnection c2 = ds.getConnection()) {
                assertEquals(1, c2.getInt("SELECT COUNT(*) FROM t"));
                c1.execute("INSERT INTO t (id) VALUES (?)", ps -> ps.setInt(1, 2));
                c1.commit();
                assertEquals(2, c2.getInt("SELECT id FROM t WHERE id = ?", ps -> ps.setInt(1, 2)));
                // Row 2 was inserted without data, so its null blob gives the handle -1; the 0L
                // fallback applies only when no row comes back.
                assertEquals(Long.valueOf(-1), c2.parse("SELECT data FROM t WHERE id = ?", ps -> ps.setInt(1, 2), rs -> rs.next() ? rs.getBlobHandle(1) : 0L));
            }
        }
    }

    @Test
    void duplicateKeyIsUniqueConstraintViolation() throws Exception {
        try (FirebirdExtendedDataSource ds = new FirebirdExtendedDataSource.Builder().setFdb(dir.resolve("keys.fdb").toFile()).setCreateIfNotExist(true).create()) {
            ds.commit("CREATE TABLE k (id INTEGER NOT NULL PRIMARY KEY)");
            ds.execute("INSERT INTO k (id) VALUES (?)", ps -> ps.setInt(1, 1));
            // The second insert repeats key 1, and the driver's error must surface as the
            // library's unique-constraint exception rather than a plain SQLException.
            assertThrows(SQLUniqueConstraintViolationException.class, () -> ds.execute("INSERT INTO k (id) VALUES (?)", ps -> ps.setInt(1, 1)));
        }
    }

    /** A decimal column, and text as wide in characters as its column but wider in UTF-8 bytes. */
    @Test
    void databaseFromCsvFile() throws Exception {
        File csv = dir.resolve("cities.csv").toFile();
        // The file is written as ISO-8859-1 and holds a quoted field with a comma, non-ASCII city
        // names, and an empty name and amount in row 3.
        Files.write(csv.toPath(), "id,name,city,amount\n1,\"Smith, Ann\",Z\u00fcrich,12.5\n2,Bob,\u00c6r\u00f8,7\n3,,K\u00f6ln,\n".getBytes(StandardCharsets.ISO_8859_1));
        File fdb = dir.resolve("cities.fdb").toFile();
        try (ExtendedDataSource ds = SqlUtils.createFirebirdDatabaseFromCsvFile(csv, "cities", fdb)) {
            assertTrue(fdb.isFile());
            // The expected text shows the amount column read back as a decimal type, so 7 prints
            // as 7.0, while empty cells come back as null and the quoted comma stays inside the
            // name.
            assertEquals("1|Smith, Ann|Z\u00fcrich|12.5;2|Bob|\u00c6r\u00f8|7.0;3|null|K\u00f6ln|null;", ds.parse("SELECT id, name, city, amount FROM cities ORDER BY id", rs -> {
                StringBuilder s = new StringBuilder();
                while (rs.next())
                    for (int i = 1; i <= 4; i++) s.append(rs.getObject(i)).append(i < 4 ? '|' : ';');
                return s.toString();
            }));
        }
    }

    @Test
    void missingFileWithoutCreateFails() {
        File fdb = dir.resolve("missing.fdb").toFile();
        // Without setCreateIfNotExist the builder must throw, and the assertion after it checks
        // that no file was created along the way.
        assertThrows(SQLException.class, () -> new FirebirdExtendedDataSource.Builder().setFdb(fdb).create());
        assertFalse(fdb.exists());
    }
}
