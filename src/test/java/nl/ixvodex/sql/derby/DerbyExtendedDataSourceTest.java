/*
 * Exercises DerbyExtendedDataSource on a file database in a temporary directory. It covers query
 * and update helpers, manual transactions on pooled connections, two threads sharing two
 * connections and recovery after the native connection is closed. It also covers per-thread
 * timeouts, metadata lookups, compaction, backup and restore, and shutdown. open builds the pool,
 * creates table t and stores the pool in ds, which the AfterEach method closes. The insert and
 * count helpers act on that field, so a test must call open before using them.
 */
package nl.ixvodex.sql.derby;

import java.io.File;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.sql.ExtendedConnection;
import nl.ixvodex.sql.SQLTimeOutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DerbyExtendedDataSourceTest {
    @TempDir
    File tmp;
    /**
     * Set by open, and replaced in the shutdown test after the first instance is closed; close()
     * after each test closes whichever instance is current.
     */
    private DerbyExtendedDataSource ds;

    private DerbyExtendedDataSource open(int connections) throws SQLException {
        // setCreateIfNotExist(true) lets the first open create the database; the shutdown test
        // shows that create fails on a missing directory without it.
        ds = new DerbyExtendedDataSource.Builder().setDir(new File(tmp, "db")).setConnectionCount(connections).setCreateIfNotExist(true).create();
        ds.commit("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20), n BIGINT)");
        return ds;
    }

    @AfterEach
    void close() {
        if (ds != null) ds.close();
    }

    private void insert(int id, String name) throws SQLException {
        ds.execute("INSERT INTO t (id, name, n) VALUES (?, ?, ?)", ps -> {
            ps.setInt("id", id);
            ps.setString("name", name);
            // The multiplication is done in long, so id 2 stores 20,000,000,000, beyond the int
            // range, as checked by getLong later.
            ps.setLong("n", id * 10000000000L);
        });
    }

    private int count() throws SQLException {
        return ds.getInt("SELECT COUNT(*) FROM t");
    }

    @Test
    void helpers() throws SQLException {
        open(1);
        insert(1, "a");
        insert(2, null);
        assertEquals("a", ds.parse("SELECT name FROM t WHERE id = ?", ps -> ps.setInt("id", 1), rs -> rs.next() ? rs.getString("name") : "none"));
        List<Integer> ids = new ArrayList<>();
        ds.executeQuery("SELECT id FROM t ORDER BY id", rs -> rs.forEach(() -> ids.add(rs.getInt(1))));
        assertEquals(Arrays.asList(1, 2), ids);
        // tryExecute returns the callback's result, here the update count of 1.
        assertEquals(1, (int) ds.tryExecute("UPDATE t SET name = ? WHERE id = ?", ps -> {
            ps.setString("name", "b");
            ps.setInt("id", 2);
            return ps.executeUpdate();
        }));
        assertEquals("b", ds.getString("SELECT name FROM t WHERE id = 2"));
        // No row matches id 9, so parseSingleRow returns the default "x"; getString then gives
        // null while getInt raises a "row missing" error.
        assertEquals("x", ds.parseSingleRow("SELECT name FROM t WHERE id = 9", rs -> rs.getString(1), "x"));
        assertEquals(2, count());
        assertEquals(20000000000L, ds.getLong("SELECT n FROM t WHERE id = 2"));
        assertNull(ds.getString("SELECT name FROM t WHERE id = 9"));
        SQLException e = assertThrows(SQLException.class, () -> ds.getInt("SELECT id FROM t WHERE id = 9"));
        assertTrue(e.getMessage().contains("row missing"), e.getMessage());
        // On the first pass the UPDATE finds no row 3 and returns false, so the INSERT adds it
        // with "c". On the second pass the UPDATE changes it to "d" and returns true.
        for (String name : new String[]{"c", "d"})
            ds.upsert("UPDATE t SET name = ? WHERE id = ?", ps -> {
                ps.setString("name", name);
                ps.setInt("id", 3);
                return ps.executeUpdate() > 0;
            }, "INSERT INTO t (id, name) VALUES (?, ?)", ps -> {
                ps.setInt("id", 3);
                ps.setString("name", name);
            });
        assertEquals("d", ds.getString("SELECT name FROM t WHERE id = 3"));
        // The INSERT leaves n NULL for row 3; the test expects parseSingleRow to yield the default
        // -1 while getLong throws.
        assertEquals(-1L, (long) ds.parseSingleRow("SELECT n FROM t WHERE id = 3", rs -> rs.getLong(1), -1L));
        assertThrows(SQLException.class, () -> ds.getLong("SELECT n FROM t WHERE id = 3"));
        // A literal INSERT through commit adds id 4, bringing the count to 4.
        ds.commit("INSERT INTO t VALUES (4, 'e', NULL)");
        assertEquals(4, count());
    }

    @Test
    void commitAndRollback() throws SQLException {
        open(1);
        // Trace: id 1 is rolled back, id 2 committed and id 3 left uncommitted, so only id 2
        // remains.
        ds.execute(c -> {
            c.setAutoCommit(false);
            c.execute("INSERT INTO t (id) VALUES (?)", ps -> ps.setInt("id", 1));
            c.rollback();
            c.execute("INSERT INTO t (id) VALUES (?)", ps -> ps.setInt("id", 2));
            c.commit();
            c.execute("INSERT INTO t (id) VALUES (?)", ps -> ps.setInt("id", 3));
        }); // closed without commit: rolled back
        assertEquals(2, ds.getInt("SELECT MAX(id) FROM t"));
        assertEquals(1, count());
        try (ExtendedConnection c = ds.getConnection()) {
            assertTrue(c.getAutoCommit(), "auto-commit restored on return to the pool");
        }
    }

    @Test
    void twoThreadsShareTwoConnections() throws Exception {
        open(2);
        // Each thread waits at the barrier while holding a connection, so both must be handed out
        // at once. If the pool gave out only one, the 10-second await would fail and be recorded
        // in errors rather than hang.
        CyclicBarrier bothHoldOne = new CyclicBarrier(2);
        List<Throwable> errors = new ArrayList<>();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            // The bases 0 and 100 keep the two threads' ids apart, since id is the primary key.
            int base = t * 100;
            threads[t] = new Thread(() -> {
                try {
                    ds.execute(c -> bothHoldOne.await(10, TimeUnit.SECONDS));
                    for (int i = 0; i < 20; i++) insert(base + i, "x");
                } catch (Throwable e) {
                    // Both threads may add at once, so the list is locked while adding.
                    synchronized (errors) {
                        errors.add(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join(30000);
        assertEquals(List.of(), errors);
        assertEquals(40, count());
        // After both threads finish, every connection must be back in the pool.
        assertEquals(0, ds.getIssuedConnectionCount());
    }

    @Test
    void droppedNativeConnectionIsRecovered() throws SQLException {
        open(1);
        insert(1, "a");
        // Closes the native connection under the pooled wrapper; the next query must still work,
        // with the pool again holding one open connection.
        ds.execute(c -> c.getNativeConnection().close());
        assertEquals(1, count());
        assertEquals(1, ds.getOpenConnectionCount());
    }

    @Test
    void perThreadTimeOut() throws SQLException {
        open(1);
        try (ExtendedConnection held = ds.getConnection()) {
            // assertTimeoutPreemptively runs the lambda on another thread, so the per-thread
            // timeout applies to that thread. Because held owns the only connection, getConnection
            // there times out after 200 ms.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                ds.setSqlTimeOutExceptionMillisForCurrentThread(200);
                assertThrows(SQLTimeOutException.class, ds::getConnection);
            });
        }
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            ds.setSqlTimeOutExceptionMillisForCurrentThread(500);
            // A four-way cross join of SYS.SYSCOLUMNS runs longer than the 500 ms limit.
            assertThrows(SQLTimeOutException.class, () -> ds.getLong("SELECT COUNT(*) FROM SYS.SYSCOLUMNS a, SYS.SYSCOLUMNS b, SYS.SYSCOLUMNS c, SYS.SYSCOLUMNS d"));
        });
        // No rows were ever inserted into t, so the count stays 0.
        assertEquals(0, count());
    }

    @Test
    void tableMetaData() throws SQLException {
        open(1);
        ds.commit("CREATE TABLE k (a INT NOT NULL, b INT NOT NULL, c VARCHAR(5), PRIMARY KEY (b, a))");
        ds.commit("CREATE INDEX ix_c ON k (c, a)");
        assertTrue(ds.getTableMetaData("k").containsColumn("c"));
        assertEquals(3, ds.getTableMetaData("k").getColumnCount());
        // Derby stores unquoted names in upper case, and the key columns come back in declared
        // order, B then A.
        assertArrayEquals(new String[]{"B", "A"}, ds.getPrimaryKey("k"));
        assertTrue(Arrays.asList(ds.getIndexNames("k")).contains("IX_C"));
        // With false the columns must match the index order (c, a) exactly; with true any order
        // matches.
        assertEquals("IX_C", ds.getIndexName("k", false, "c", "a"));
        assertNull(ds.getIndexName("k", false, "a", "c"));
        assertEquals("IX_C", ds.getIndexName("k", true, "a", "c"));
        assertTrue(ds.tableExists("k"));
        assertFalse(ds.tableExists("nothing"));
    }

    @Test
    void repairCompactAndDefragShrinks() throws SQLException {
        open(1);
        String text = "x".repeat(4000);
        ds.commit("CREATE TABLE big (id INT, s VARCHAR(4000))");
        ds.execute("INSERT INTO big (id, s) VALUES (?, ?)", (c, ps) -> {
            // 1000 rows of 4000 characters come to about 4,000,000 characters, hence the size
            // floor; deleting all but id 0 must then free over 3,000,000 bytes.
            for (int i = 0; i < 1000; i++) {
                ps.setInt(1, i);
                ps.setString(2, text);
                ps.addBatch();
            }
            ps.executeBatch();
        });
        long full = ds.getSize();
        assertTrue(full > 4000000L, "size " + full);
        ds.commit("DELETE FROM big WHERE id > 0");
        ds.repairCompactAndDefrag();
        // Progress is 1.0 and nothing is running, so repairCompactAndDefrag returns only when
        // done.
        assertEquals(1.0, ds.getRepairCompactAndDefragProgress());
        assertFalse(ds.isRepairCompactAndDefragRunning());
        assertTrue(ds.getSize() < full - 3000000L, "size after compacting " + ds.getSize());
        assertEquals(1, ds.getInt("SELECT COUNT(*) FROM big"));
    }

    @Test
    void backupAndRestore() throws SQLException {
        open(2);
        insert(1, "a");
        File backup = new File(tmp, "backup");
        ds.backup(backup);
        insert(2, "b");
        assertEquals(2, count());
        // Restoring the backup drops row 2, and new inserts still work afterwards.
        ds.restore(backup);
        assertEquals(1, count());
        insert(3, "c");
        assertEquals(2, count());
    }

    @Test
    void failedRestoreKeepsOrFreesThePool() throws SQLException {
        open(1);
        insert(1, "a");
        File missing = new File(tmp, "missing");
        // A missing backup directory is reported by path and leaves the data intact.
        SQLException e = assertThrows(SQLException.class, () -> ds.restore(missing));
        assertTrue(e.getMessage().contains(missing.toString()), e.getMessage());
        assertEquals(1, count());
        // A copy that is no database: the pool is handed back, so calls fail instead of waiting.
        File backup = new File(tmp, "backup");
        ds.backup(backup);
        File empty = new File(tmp, "empty");
        assertTrue(empty.mkdir());
        assertThrows(SQLException.class, () -> ds.restore(empty));
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(SQLException.class, this::count));
        // A valid backup restores a working pool after the failed restore.
        ds.restore(backup);
        assertEquals(1, count());
    }

    @Test
    void tableOrViewExists() throws SQLException {
        open(1);
        ds.commit("CREATE VIEW v AS SELECT id FROM t");
        assertTrue(ds.tableOrViewExists("v"));
        assertTrue(ds.tableOrViewExists("t"));
        assertFalse(ds.tableOrViewExists("nothing"));
    }

    @Test
    void sequences() throws SQLException {
        open(1);
        ds.commit("CREATE SEQUENCE seq START WITH 1");
        assertEquals(1, ds.getLong("SELECT NEXT VALUE FOR seq"));
        // One query yields the next three values of the sequence, here 2, 3 and 4.
        assertEquals(Arrays.asList(2L, 3L, 4L), ds.parse("SELECT NEXT 3 VALUES FOR seq", rs -> {
            List<Long> values = new ArrayList<>();
            rs.forEach(() -> values.add(rs.getLong(1)));
            return values;
        }));
        insert(1, "abc");
        assertEquals(3, ds.getInt("SELECT CHAR_LENGTH(name) FROM t"));
    }

    @Test
    void closeShutsDatabaseDown() throws SQLException {
        File dir = new File(tmp, "db");
        // Before open the directory does not exist, and without the create flag the build fails.
        assertThrows(SQLException.class, () -> new DerbyExtendedDataSource.Builder().setDir(dir).create());
        open(1);
        insert(1, "a");
        // Derby keeps db.lck while the database is booted; its removal shows that close shut the
        // database down.
        assertTrue(new File(dir, "db.lck").exists());
        ds.close();
        assertFalse(new File(dir, "db.lck").exists(), "database still booted");
        assertThrows(SQLException.class, ds::getConnection);
        // Reopening without the create flag works because the files exist, and row 1 persisted.
        ds = new DerbyExtendedDataSource.Builder().setDir(dir).create();
        assertEquals(1, count());
    }
}
