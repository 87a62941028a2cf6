/*
 * Runs each check against two new data sources: embedded Derby in a temporary directory and
 * in-memory HSQLDB. Both get the same tables p and c, where c.p_id references p.id. onEach hands
 * every data source to the check in turn and prefixes any failure with that source's type name, so
 * a report shows which database broke. The tests pin down several behaviours: parameters bound by
 * name in any order, bracketed optional SQL parts, the exception types for constraint violations,
 * blob reading, millisecond timestamps, per-thread timeouts and a closed connection.
 */
package nl.ixvodex.sql;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nl.ixvodex.sql.derby.DerbyExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every test runs on embedded Derby and on in-memory HSQLDB.
 */
class ExtendedStatementTest {
    /**
     * JUnit gives each test a new directory, so the Derby database under "db" starts empty every
     * time.
     */
    @TempDir
    File tmp;
    /**
     * Filled by open and emptied of use by close; JUnit's default lifecycle makes a new test
     * instance, and so a new list, for each test.
     */
    private final List<ExtendedDataSource> dataSources = new ArrayList<>();

    /**
     * A test body that may throw checked exceptions, so lambdas can call the SQL methods without
     * wrapping them.
     */
    @FunctionalInterface
    interface Check {
        void run(ExtendedDataSource ds) throws Exception;
    }

    @BeforeEach
    void open() throws SQLException {
        // Derby comes first, so onEach always checks Derby before HSQLDB; both databases are
        // created when missing.
        dataSources.add(new DerbyExtendedDataSource.Builder().setDir(new File(tmp, "db")).setCreateIfNotExist(true).create());
        dataSources.add(new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create());
        for (ExtendedDataSource ds : dataSources) {
            ds.commit("CREATE TABLE p (id INT PRIMARY KEY, name VARCHAR(20), amount BIGINT)");
            // Created after p because p_id references p (id); constraintViolations relies on that
            // reference.
            ds.commit("CREATE TABLE c (id INT PRIMARY KEY, p_id INT REFERENCES p (id), data BLOB, t TIMESTAMP)");
        }
    }

    @AfterEach
    void close() {
        dataSources.forEach(ExtendedDataSource::close);
    }

    /**
     * Stops at the first failing data source.
     */
    private void onEach(Check check) throws Exception {
        for (ExtendedDataSource ds : dataSources) {
            try {
                check.run(ds);
            } catch (Exception | AssertionError e) {
                // AssertionError is caught as well as Exception so that a failed assertion also
                // gets the database name in front, with the original kept as cause.
                throw new AssertionError(ds.getTypeName() + ": " + e, e);
            }
        }
    }

    private static void insertP(ExtendedDataSource ds, int id, String name) throws SQLException {
        // The parameters are bound by name in a different order from the columns, so binding must
        // go by name, not position; amount is id * 100, for example 200 for id 2.
        ds.execute("INSERT INTO p (id, name, amount) VALUES (?, ?, ?)", ps -> {
            ps.setLong("amount", id * 100L);
            ps.setString("name", name);
            ps.setInt("id", id);
        });
    }

    @Test
    void namedParameters() throws Exception {
        onEach(ds -> {
            insertP(ds, 1, "a");
            insertP(ds, 2, "b");
            ds.execute("UPDATE p SET name = ? WHERE id = ?", ps -> {
                ps.setInt("id", 2);
                // Only id 2 changes, so row 1 keeps "a".
                ps.setString("name", "B");
            });
            // With amount > 150 and id = 2, row 2 (amount 200) matches and gives "B 200"; the
            // labels "NAME" and "amount" differ in case from each other, and both are expected to
            // resolve.
            assertEquals("B 200", ds.parse("SELECT name, amount FROM p WHERE amount > ? AND id = ?", ps -> {
                ps.setInt("id", 2);
                ps.setLong("amount", 150);
            }, rs -> rs.next() ? rs.getString("NAME") + " " + rs.getLong("amount") : null));
            // Two placeholders compare against the same column id, and the second is addressed as
            // id_2; id > 0 AND id < 2 matches only row 1, so the count is 1.
            assertEquals(1, ds.getInt("SELECT COUNT(*) FROM p WHERE id > ? AND id < ?", ps -> {
                ps.setInt("id_2", 2);
                ps.setInt("id", 0);
            }));
            // Binding a name that no placeholder has must fail, and the message must contain that
            // name.
            SQLException e = assertThrows(SQLException.class, () -> ds.execute("UPDATE p SET name = ? WHERE id = ?", ps -> ps.setInt("nothing", 1)));
            assertTrue(e.getMessage().contains("nothing"), e.getMessage());
        });
    }

    /**
     * The bracketed parts are expected to be kept only when p has the column they name. Before
     * extra exists, the UPDATE sets just name and amount, and the result set gives null for the
     * missing label extra.
     */
    private static void updateAndSelect(ExtendedDataSource ds, String name, String expected) throws SQLException {
        ds.execute("UPDATE p SET [extra = ?], name = ?[, amount = ?] WHERE id = ?", ps -> {
            ps.setString("extra", "x");
            ps.setString("name", name);
            ps.setLong("amount", 8);
            ps.setInt("id", 1);
        });
        assertEquals(expected, ds.parse("SELECT name[, amount][, extra] FROM p WHERE id = ?[ AND extra = ?]", ps -> {
            ps.setInt("id", 1);
            ps.setString("extra", "x");
        }, rs -> rs.next() ? rs.getString("name") + " " + rs.getLong("amount") + " " + rs.getString("extra") : null));
    }

    /**
     * Shows that the same bracketed SQL changes with the schema: extra is dropped first and
     * included after ALTER TABLE adds it.
     */
    @Test
    void optionalColumns() throws Exception {
        onEach(ds -> {
            // There is no VALUES clause; the test expects id, name and amount to be inserted from
            // the named values alone, since amount 7 is read back.
            ds.execute("INSERT INTO p (id, name[, extra][, amount])", ps -> {
                ps.setString("extra", "x");
                ps.setInt("id", 1);
                ps.setString("name", "a");
                ps.setLong("amount", 7);
            });
            assertEquals(7, ds.getInt("SELECT amount FROM p WHERE id = 1"));
            updateAndSelect(ds, "b", "b 8 null");
            // After this the bracketed extra parts take effect: the UPDATE stores "x", and the
            // SELECT, now filtered by extra = 'x', returns "c 8 x".
            ds.commit("ALTER TABLE p ADD COLUMN extra VARCHAR(10)");
            updateAndSelect(ds, "c", "c 8 x");
        });
    }

    @Test
    void constraintViolations() throws Exception {
        onEach(ds -> {
            insertP(ds, 1, "a");
            // A second row with id 1 must raise the unique-key subtype.
            assertThrows(SQLUniqueConstraintViolationException.class, () -> insertP(ds, 1, "b"));
            // p_id 9 has no row in p, so this must raise the foreign-key subtype.
            assertThrows(SQLForeignKeyConstraintViolationException.class,
                    () -> ds.execute("INSERT INTO c (id, p_id) VALUES (?, ?)", ps -> {
                        ps.setInt("id", 1);
                        ps.setInt("p_id", 9);
                    }));
            SQLException e = assertThrows(SQLException.class, () -> ds.commit("INSERT INTO nothing (id) VALUES (1)"));
            // A missing table must give a plain SQLException, neither of the two violation
            // subtypes.
            assertFalse(e instanceof SQLUniqueConstraintViolationException || e instanceof SQLForeignKeyConstraintViolationException, e.toString());
        });
    }

    @Test
    void blob() throws Exception {
        // Seed 1 makes the 100000 bytes the same on every run.
        byte[] bytes = new byte[100000];
        new Random(1).nextBytes(bytes);
        onEach(ds -> {
            ds.execute("INSERT INTO c (id, data) VALUES (?, ?)", ps -> {
                ps.setInt("id", 1);
                ps.setBlob("data", bytes);
            });
            // A null array must store SQL NULL, which the query on id 2 below expects as a null
            // stream.
            ds.execute("INSERT INTO c (id, data) VALUES (?, ?)", ps -> {
                ps.setInt("id", 2);
                ps.setBlob("data", (byte[]) null);
            });
            assertArrayEquals(bytes, ds.parse("SELECT data FROM c WHERE id = ?", ps -> ps.setInt("id", 1), rs -> {
                assertTrue(rs.next());
                // The stream is read inside the callback, while the result set is still open.
                try (InputStream in = rs.getBinaryStream("data")) {
                    return in.readAllBytes();
                }
            }));
            assertNull(ds.parse("SELECT data FROM c WHERE id = 2", rs -> {
                assertTrue(rs.next());
                return rs.getBinaryStream("data");
            }));
            // parseBlob hands the blob stream of the first row straight to the function.
            assertArrayEquals(bytes, ds.parseBlob("SELECT data FROM c WHERE id = ?", ps -> ps.setInt("id", 1), InputStream::readAllBytes));
            // After all these reads, including a stream opened inside parse, no connection may
            // still be issued.
            assertEquals(0, ds.getIssuedConnectionCount());
        });
    }

    @Test
    void timestampMillis() throws Exception {
        long millis = 1577934245678L; // 2020-01-02 03:04:05.678 GMT
        onEach(ds -> {
            ds.execute("INSERT INTO c (id, t) VALUES (?, ?)", ps -> {
                ps.setInt("id", 1);
                ps.setTimestamp("t", millis);
            });
            ds.execute("INSERT INTO c (id, t) VALUES (?, ?)", ps -> {
                ps.setInt("id", 2);
                // Long.MIN_VALUE is expected to be stored as NULL: the getter with a default then
                // returns -1, and the index getter returns Long.MIN_VALUE.
                ps.setTimestamp("t", Long.MIN_VALUE);
            });
            assertEquals(Arrays.asList(millis, -1L), ds.parse("SELECT t FROM c ORDER BY id", rs -> {
                List<Long> values = new ArrayList<>();
                rs.forEach(() -> values.add(rs.getTimeStampAsMillis("t", -1L)));
                return values;
            }));
            assertEquals(Long.MIN_VALUE, (long) ds.parse("SELECT t FROM c WHERE id = 2", rs -> rs.next() ? rs.getTimeStampAsMillis(1) : 0L));
            // The text form must begin with the GMT time written in the comment above millis.
            assertTrue(ds.getString("SELECT t FROM c WHERE id = 1").startsWith("2020-01-02 03:04:05.678"));
            // A value this large must be rejected with an SQLException.
            assertThrows(SQLException.class, () -> ds.execute("UPDATE c SET t = ? WHERE id = ?", ps -> ps.setTimestamp("t", Long.MAX_VALUE - 1)));
        });
    }

    @Test
    void threadTimeOutStaysWithItsThread() throws Exception {
        onEach(ds -> {
            // The 1500 ms applies only to statements run on this thread.
            ds.setSqlTimeOutExceptionMillisForCurrentThread(1500);
            assertEquals(0, ds.getInt("SELECT COUNT(*) FROM p"));
            ds.removeTimeOutExceptionMillisForCurrentThread();
            ds.execute(c -> {
                try (ExtendedPreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM p")) {
                    ps.executeQuery().close();
                    // After the thread setting is removed, a new statement on the same thread must
                    // report no query timeout (0).
                    assertEquals(0, ps.getQueryTimeout());
                }
            });
        });
    }

    @Test
    void closedConnectionRefusesUse() throws Exception {
        onEach(ds -> {
            ExtendedConnection connection = ds.getConnection();
            connection.close();
            // Closing swaps the native connection for the shared ClosedConnection.INSTANCE.
            assertSame(ClosedConnection.INSTANCE, connection.getNativeConnection());
            // Any further use must fail with exactly this message.
            SQLException e = assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT id FROM p"));
            assertEquals("Connection is closed", e.getMessage());
            assertTrue(ClosedResultSet.INSTANCE.isClosed());
            // Closing one connection must leave the data source usable.
            assertEquals(0, ds.getInt("SELECT COUNT(*) FROM p"));
        });
    }
}
