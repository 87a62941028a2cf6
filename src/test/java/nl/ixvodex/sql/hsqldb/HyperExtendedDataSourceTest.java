/*
 * Tests HyperExtendedDataSource, an HSQLDB-backed data source that is built fresh with two
 * connections before each test and closed after it. The tests write blobs from chunked streams and
 * read them back both by column and by handle, while watching how many pooled connections are
 * issued. They also check that creation needs createIfNotExist, that the database is removed on
 * close, that longs beyond the int range survive, and that an in-memory database can be loaded
 * from a CSV file.
 */
package nl.ixvodex.sql.hsqldb;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.SqlUtils;
import nl.ixvodex.util.io.ChunkedByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class HyperExtendedDataSourceTest {
    @TempDir
    File tmp;
    private HyperExtendedDataSource ds;

    @BeforeEach
    void open() throws SQLException {
        // Creation is allowed here; a builder without setCreateIfNotExist is expected to fail, as
        // noCreateWithoutCreateIfNotExistAndShutdownOnClose checks.
        ds = new HyperExtendedDataSource.Builder().setConnectionCount(2).setCreateIfNotExist(true).create();
    }

    @AfterEach
    void close() {
        ds.close();
    }

    /**
     * Fills a deterministic pattern of i * 31 + seed, truncated to a byte, so chunks with
     * different seeds differ; seed 2, for example, gives 2, 33, 64.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * Closes the stream even when the read fails, which matters for handle-based streams: the test
     * below expects the issued connection to be returned once the stream is closed.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    void chunkedBlobByColumnAndByHandle() throws Exception {
        ds.commit("CREATE TABLE t (id INT PRIMARY KEY, b BLOB)");
        // Chunks of unequal sizes, so a wrong write position shows in the bytes read back.
        byte[][] chunks = {bytes(70000, 1), bytes(3, 2), bytes(130001, 3)};
        // The expected content is the three chunks joined in order: 70000 + 3 + 130001 = 200004
        // bytes.
        byte[] all = new byte[70000 + 3 + 130001];
        int pos = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, all, pos, chunk.length);
            pos += chunk.length;
        }
        ds.execute("INSERT INTO t (id, b) VALUES (?, ?)", ps -> {
            ps.setInt("id", 1);
            ps.setBinaryStream("b", new ChunkedByteArrayInputStream(chunks));
        });
        // A BlobInputStream over chunks takes the same chunk path.
        ds.execute("INSERT INTO t (id, b) VALUES (?, ?)", ps -> {
            ps.setInt("id", 2);
            // The no-op callbacks make this BlobInputStream a plain wrapper, so only its chunk
            // handling is exercised.
            ps.setBinaryStream("b", new BlobInputStream(new ChunkedByteArrayInputStream(chunks), n -> {}, () -> {}));
        });
        ds.execute("INSERT INTO t (id, b) VALUES (?, ?)", ps -> {
            ps.setInt("id", 3);
            // This row gets a NULL blob, used below to check the handle of a null value.
            ps.setNull("b", java.sql.Types.BLOB);
        });
        for (int id = 1; id <= 2; id++) {
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int key = id;
            assertArrayEquals(all, ds.parse("SELECT b FROM t WHERE id = ?", ps -> ps.setInt("id", key), rs -> {
                assertTrue(rs.next());
                return read(rs.getBinaryStream(1));
            }));
        }
        assertTrue(ds.isBlobHandleSupported());
        // Handles of all three rows are collected in id order while the result set is open, and
        // they are used after parse has returned.
        long[] handles = ds.parse("SELECT b FROM t ORDER BY id", rs -> {
            long[] h = new long[3];
            for (int i = 0; i < 3; i++) {
                assertTrue(rs.next());
                h[i] = rs.getBlobHandle(1);
            }
            return h;
        });
        // The NULL blob of row 3 gives the handle -1.
        assertEquals(-1, handles[2]);
        // Two rows with identical content must still get distinct handles.
        assertNotEquals(handles[0], handles[1]);
        for (int i = 0; i < 2; i++) {
            // Opening a stream by handle takes one pooled connection, which stays issued until the
            // stream is read and closed; the read helper closes it, so the count drops from 1 to
            // 0.
            BlobInputStream in = ds.getBlobInputStream(handles[i]);
            assertEquals(all.length, in.getBlobSize());
            assertEquals(1, ds.getIssuedConnectionCount());
            assertArrayEquals(all, read(in));
            assertEquals(0, ds.getIssuedConnectionCount());
        }
    }

    @Test
    void noCreateWithoutCreateIfNotExistAndShutdownOnClose() throws SQLException {
        // A builder with neither createIfNotExist nor a database must throw instead of creating
        // one.
        assertThrows(SQLException.class, () -> new HyperExtendedDataSource.Builder().create());
        // The URL is captured before close, because it is needed afterwards to try to reopen the
        // database directly.
        String url = ds.getUrl();
        ds.commit("CREATE TABLE c (id INT)");
        // The AfterEach method closes ds again after this, so close has to cope with a second
        // call.
        ds.close();
        // The database is gone: with ifexists=true HSQLDB refuses to open it again.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";ifexists=true", "SA", "").close());
    }

    @Test
    void longInAndOutsideIntRange() throws SQLException {
        ds.commit("CREATE TABLE n (id INT PRIMARY KEY, v BIGINT)");
        // -5 fits in an int, while the other two lie one step beyond each int limit, so any
        // truncation to int on the way in or out would change them.
        long[] values = {-5L, Integer.MAX_VALUE + 1L, Integer.MIN_VALUE - 1L};
        for (int i = 0; i < values.length; i++) {
            int id = i;
            ds.execute("INSERT INTO n (id, v) VALUES (?, ?)", ps -> {
                ps.setInt("id", id);
                ps.setLong("v", values[id]);
            });
        }
        List<Long> read = new ArrayList<>();
        ds.executeQuery("SELECT v FROM n ORDER BY id", rs -> {
            while (rs.next()) read.add(rs.getLong(1));
        });
        assertEquals(Arrays.asList(-5L, Integer.MAX_VALUE + 1L, Integer.MIN_VALUE - 1L), read);
    }

    @Test
    void memoryDatabaseFromCsvFile() throws Exception {
        File csv = new File(tmp, "t.csv");
        // SqlUtils reads the CSV as ISO-8859-1.
        Files.write(csv.toPath(), "id;name;v\n1;caf\u00e9;1.5\n2;;-2.25\n".getBytes(StandardCharsets.ISO_8859_1));
        // The header gives the column names id, name and v; row 2 has an empty name, and the
        // values are read back as doubles.
        ExtendedDataSource memory = SqlUtils.createMemoryDatabaseFromCsvFile(csv, "csv");
        try {
            List<String> rows = new ArrayList<>();
            memory.executeQuery("SELECT id, name, v FROM csv ORDER BY id", rs -> {
                while (rs.next()) rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
            });
            // Row 2's empty name comes back as SQL NULL, which string concatenation prints as
            // null.
            assertEquals(Arrays.asList("1 caf\u00e9 1.5", "2 null -2.25"), rows);
        } finally {
            // Closed in finally so that the in-memory database is released even when an assertion
            // fails.
            memory.close();
        }
    }
}
