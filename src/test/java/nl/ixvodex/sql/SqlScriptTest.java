/*
 * Tests SqlScript, which parses a script of statements from a classpath resource, a file or a
 * reader, and runs them against a data source. #-directives make blocks depend on tables, columns
 * or constraints. execute receives a set of table names; the assertions read it afterwards as the
 * tables present after the run. Listeners can rewrite a CREATE TABLE before it runs and receive
 * the final text after it has run. Other tests query the parsed script without a database, and
 * check the errors for an unterminated statement, a missing resource, an unknown directive and
 * wrong nesting.
 */
package nl.ixvodex.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.ixvodex.sql.derby.DerbyExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlScriptTest {

    /**
     * A new directory for each test, so the Derby database in "db" is always new.
     */
    @TempDir
    Path dir;

    /** Runs the resource script twice on Derby and on HSQLDB: directives, listeners, idempotent rerun. */
    @Test
    void executeScriptWithDirectivesAndListeners() throws Exception {
        // Both data sources are closed by the try, even when an assertion fails.
        try (ExtendedDataSource derby = new DerbyExtendedDataSource.Builder().setDir(dir.resolve("db").toFile()).setCreateIfNotExist(true).create();
             ExtendedDataSource hyper = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            for (ExtendedDataSource ds : new ExtendedDataSource[]{derby, hyper}) {
                // The script is built anew for each database, so the after list counts statements
                // for that database only.
                SqlScript script = new SqlScript("sqlscript-test.sql");
                List<String> after = new ArrayList<>();
                // The before listener may return changed SQL; here " )" in table A's CREATE
                // becomes ", ADDED INT )", adding a column.
                script.setBeforeTableCreateListener((st, sql) -> sql.startsWith("CREATE TABLE A ") ? sql.replace(" )", ", ADDED INT )") : sql);
                script.setAfterTableCreatedListener((st, sql) -> after.add(sql));
                Set<String> tables = new HashSet<>();
                script.execute(ds, tables);
                boolean isDerby = ds == derby;
                // The resource yields table D only on Derby.
                Set<String> expected = new TreeSet<>(isDerby ? Set.of("A", "B", "D") : Set.of("A", "B"));
                assertEquals(expected, new TreeSet<>(tables));
                try (ExtendedConnection c = ds.getConnection()) {
                    // The set passed to execute must match the tables actually in the database.
                    assertEquals(expected, new TreeSet<>(SqlUtils.getUpperCaseTableNames(c)));
                }
                // the rewritten CREATE ran and was handed on; markers and attribute comments are gone
                assertTrue(SqlUtils.columnExists(ds, "A", "ADDED"));
                assertTrue(after.get(0).contains("ADDED INT"));
                // The after listener gets B's statement with the markers and attribute comments
                // removed, spacing included.
                assertEquals("CREATE TABLE B ( NOTE VARCHAR(10) , N INT  )", after.get(1));
                assertTrue(SqlUtils.columnExists(ds, "B", "EXTRA"));
                // a second run skips what exists and tolerates the failing CREATE INDEX
                try (ExtendedConnection c = ds.getConnection()) {
                    // Reloading the tables from the database tells the second run what already
                    // exists.
                    tables = SqlUtils.getUpperCaseTableNames(c);
                }
                script.execute(ds, tables);
                // On the second run, Derby sends one more CREATE to the after listener (3 in
                // total) and HSQLDB none (2).
                assertEquals(isDerby ? 3 : 2, after.size());
            }
        }
    }

    /** #else runs when the condition failed; #ifConstraintExists sees a key to another table. */
    @Test
    void elseBlocksAndForeignKeyConstraint() throws Exception {
        try (ExtendedDataSource derby = new DerbyExtendedDataSource.Builder().setDir(dir.resolve("db").toFile()).setCreateIfNotExist(true).create();
             ExtendedDataSource hyper = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            for (ExtendedDataSource ds : new ExtendedDataSource[]{derby, hyper}) {
                Set<String> tables = new HashSet<>();
                // The second constructor argument names the source; the reader holds the whole
                // script.
                new SqlScript(new StringReader("CREATE TABLE P (ID INT PRIMARY KEY);\n"
                        + "CREATE TABLE C (ID INT, P_ID INT, CONSTRAINT FK_C_P FOREIGN KEY (P_ID) REFERENCES P (ID));\n"
                        + "#ifConstraintExists C FK_C_P\nCREATE TABLE KEY_FOUND (ID INT);\n#else\nCREATE TABLE KEY_MISSING (ID INT);\n#endIf\n"
                        + "#ifTableMissing P\nCREATE TABLE P_MISSING (ID INT);\n#else\nCREATE TABLE P_FOUND (ID INT);\n#endIf\n"), "inline").execute(ds, tables);
                // Both conditions hold (the key FK_C_P exists, and P is not missing), so only the
                // #ifConstraintExists body and the #else after #ifTableMissing run.
                assertEquals(new TreeSet<>(Set.of("P", "C", "KEY_FOUND", "P_FOUND")), new TreeSet<>(tables), ds.getTypeName());
            }
        }
    }

    @Test
    void tableQueries() throws Exception {
        // Needs no database: these queries read only the parsed script.
        SqlScript script = new SqlScript("sqlscript-test.sql");
        // Tables E and F are listed here although execute never created them in the first test, so
        // getAllTables covers every table in the script.
        assertArrayEquals(new String[]{"A", "B", "D", "E", "F"}, script.getAllTables(a -> true));
        // The predicate receives a table's attribute array; only B carries SYNCHRONIZED.
        assertArrayEquals(new String[]{"B"}, script.getAllTables(a -> StringArrayUtils.contains(a, "SYNCHRONIZED")));
        assertArrayEquals(new String[]{"A"}, script.getRollingBarreledTables());
        assertEquals(Set.of("B"), script.getModifiableColumns().keySet());
        // Columns are looked up by hash and name; this call uses a case-insensitive hash and
        // comparison, so "note" is found in B.
        assertNotNull(script.getModifiableColumns().get("B").get(TextUtils.hash32IgnoreCase("note"), "note", String::equalsIgnoreCase));
        assertNotNull(script.getColumns("/*SPARSE*/").get("B").get(TextUtils.hash32IgnoreCase("N"), "N", String::equals));
    }

    @Test
    void errors() throws Exception {
        File file = dir.resolve("bad.sql").toFile();
        // The second statement lacks its ';', so parsing in the constructor must fail.
        Files.writeString(file.toPath(), "CREATE TABLE X (ID INT);\nCREATE TABLE Y (ID INT)\n");
        IOException e = assertThrows(IOException.class, () -> new SqlScript(file));
        assertThrows(FileNotFoundException.class, () -> new SqlScript("no-such-script.sql"));
        // The error message must quote the unterminated statement.
        assertTrue(e.getMessage().contains("CREATE TABLE Y"), e.getMessage());
        // A misspelled directive is accepted at construction and fails only at execute.
        SqlScript unknown = new SqlScript(new StringReader("#ifTableMissng X\nCREATE TABLE X (ID INT);\n#endIf\n"), "inline");
        try (ExtendedDataSource ds = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            SQLException s = assertThrows(SQLException.class, () -> unknown.execute(ds, new HashSet<>()));
            assertTrue(s.getMessage().contains("#ifTableMissng"), s.getMessage());
            // The failure happens before the block, so X is never created.
            assertFalse(SqlUtils.tableOrViewExists(ds, "X"));
            SqlScript nested = new SqlScript(new StringReader("#ifTableMissing X\n#ifColumnMissing X ID\n#endIf\n"), "inline");
            // An if directive inside another must be rejected with a message starting "nested if".
            assertTrue(assertThrows(SQLException.class, () -> nested.execute(ds, new HashSet<>())).getMessage().startsWith("nested if"));
            SqlScript endIf = new SqlScript(new StringReader("#endIf\n"), "inline");
            // An #endIf with no open if must fail as well.
            assertThrows(SQLException.class, () -> endIf.execute(ds, new HashSet<>()));
        }
    }
}
