/*
 * Loads an SQL script from a classpath resource, a file or a reader, splits it into
 * semicolon-terminated statements and #-directives, then runs them against a connection.
 * Directives open conditional blocks, tested on database type or on the existence of tables,
 * columns and constraints, or switch on skip rules. The execute method keeps that state in
 * BooleanOutput holders that detect updates while walking the list. commit and commitTable then
 * run each chosen statement, committing after each one and keeping the caller's tableNames set in
 * step with CREATE TABLE and DROP TABLE. The getters re-parse the stored CREATE TABLE statements
 * and read comment markers such as SYNCHRONIZED or MODIFIABLE to list tables and columns.
 */
package nl.ixvodex.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReadOnlyHashSet;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.output.BooleanOutput;
import nl.ixvodex.util.output.Output;

public class SqlScript
{
    /**
     * Directives and SQL in script order; each SQL entry is already joined onto one line without
     * its trailing semicolon. Filled once by init, then only read.
     */
    private final List<String> statements = new ArrayList<>();
    /**
     * Optional hook that receives the statement and the cleaned CREATE TABLE text; whatever it
     * returns is what gets executed.
     */
    private BiFunction<ExtendedStatement, String, String, SQLException> beforeTableCreateListener = null;
    /**
     * Optional hook called after a table is created and committed, with the possibly rewritten
     * SQL; another commit follows it.
     */
    private BiConsumer<ExtendedStatement, String, SQLException> afterTableCreatedListener = null;

    public SqlScript(String name) throws IOException
    {
        // Looks the name up through the thread's context class loader, so it is a classpath path,
        // not a file path.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name))
        {
            if (in == null) throw new FileNotFoundException("Could not find resource '" + name + "'");
            // InputStreamReader without a charset decodes with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
            {
                init(reader, name);
            }
        }
    }

    public SqlScript(File file) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            init(in, file.getPath());
        }
    }

    public SqlScript(Reader reader, String source) throws IOException
    {
        init(reader, source);
    }

    public void setBeforeTableCreateListener(BiFunction<ExtendedStatement, String, String, SQLException> beforeTableCreateListener)
    {
        this.beforeTableCreateListener = beforeTableCreateListener;
    }

    public void setAfterTableCreatedListener(BiConsumer<ExtendedStatement, String, SQLException> afterTableCreatedListener)
    {
        this.afterTableCreatedListener = afterTableCreatedListener;
    }

    /**
     * Lines are trimmed and stripped of remarks; a line starting with '#' becomes a directive on
     * its own, and other lines are joined with single spaces until one ends in ';'. For example
     * "CREATE TABLE T (" followed by "A INT);" is stored as "CREATE TABLE T ( A INT)".
     */
    private void init(Reader in, String source) throws IOException
    {
        try (LineReader reader = new LineReader(in, source))
        {
            // The loop below handles remarks and blank lines itself, so the reader is set to pass
            // every line through.
            reader.setCommentLinePrefix((char) 0);
            reader.setSkipEmptyLines(false);
            StringBuilder sb = new StringBuilder(100);
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                // Whole-line remarks are dropped before any other handling.
                if (line.startsWith("--")) continue;

                line = removeRemark(line).trim();
                if (line.isEmpty()) continue;

                // Directives need no semicolon and are stored as they stand.
                if (line.charAt(0) == '#')
                {
                    addStatement(line);
                } else
                {
                    // The space keeps words from adjoining lines from running together.
                    if (sb.length() > 0) sb.append(' ');
                    if (line.endsWith(";"))
                    {
                        sb.append(line, 0, line.length() - 1);
                        addStatement(sb.toString());
                        sb.setLength(0);
                    } else sb.append(line);
                }
            }
            // Any text left over means the last statement never got its semicolon, and the whole
            // load fails.
            if (sb.length() > 0) throw new IOException("Semicolon missing " + sb);
        }
    }

    private void addStatement(String statement)
    {
        statements.add(statement);
    }

    /**
     * Cuts the line at the first "--"; for "A INT, -- key" the caller's trim leaves "A INT,". A
     * line without "--" is returned unchanged.
     */
    private static String removeRemark(String line)
    {
        int index = line.indexOf("--");
        if (index == -1) return line;
        while (index > 0 && line.charAt(index) == ' ') --index;
        return line.substring(0, index);
    }

    /**
     * Opens a connection just for this run and closes it afterwards, even on failure.
     */
    public void execute(ExtendedDataSource dataSource, Set<String> tableNames) throws SQLException
    {
        try (ExtendedConnection connection = dataSource.getConnection())
        {
            execute(connection, tableNames);
        }
    }

    /**
     * tableNames must hold upper-case table names and is changed in place as tables are created or
     * dropped. When it is empty, any failing statement is rethrown.
     */
    public void execute(ExtendedConnection connection, Set<String> tableNames) throws SQLException
    {
        // The type name is compared case-insensitively with the database-type arguments of the
        // directives.
        String type = ObjectUtils.ignoreCloseable(connection.getDataSource()).getDatabaseTypeName();
        // A non-empty set lets failures of CREATE INDEX and CREATE SEQUENCE statements pass; see
        // commit.
        boolean useForce = tableNames.isEmpty();

        try (ExtendedStatement statement = connection.createStatement())
        {
            // Caps any result set from this shared statement at one row.
            statement.setMaxRows(1);
            BooleanOutput inIf = Output.of(false);
            BooleanOutput inElse = Output.of(false);
            BooleanOutput result = Output.of(false);
            BooleanOutput skipCreateExistingTables = Output.of(false);
            BooleanOutput skipCreateExistingColumns = Output.of(false);
            BooleanOutput skipCreateColumnsInMissingTables = Output.of(false);
            int count = statements.size();
            for (int i = 0; i < count; ++i)
            {
                String sql = statements.get(i);
                boolean isSqlStatement = detect(tableNames, type, statement, inIf, inElse, result, skipCreateExistingTables, skipCreateExistingColumns, skipCreateColumnsInMissingTables, sql);
                // Runs SQL inside a true #if block, inside an #else block after a false test, or
                // outside any block. For example, after "#ifTableMissing T" with T present, result
                // is false and inIf is true, so the block's statements are skipped until #else
                // sets inElse.
                if (isSqlStatement && (result.get() && inIf.get() || !result.get() && inElse.get() || !inIf.get() && !inElse.get()))
                    commit(connection, tableNames, useForce, statement, skipCreateExistingTables.get(), skipCreateExistingColumns.get(), skipCreateColumnsInMissingTables.get(), sql);
            }
        }
    }

    /**
     * Returns true for plain SQL, leaving all flags untouched. For a directive, it updates the
     * flags and returns false; an unknown directive throws.
     */
    private boolean detect(Set<String> tableNames, String type, ExtendedStatement statement, BooleanOutput inIf, BooleanOutput inElse, BooleanOutput result, BooleanOutput skipCreateExistingTables, BooleanOutput skipCreateExistingColumns, BooleanOutput skipCreateColumnsInMissingTables, String sql) throws SQLException
    {
        if (sql.isEmpty() || sql.charAt(0) != '#')
            return true; // commit sql

        // Splits on spaces, keeping double-quoted parts together; missing arguments become "". For
        // example "#ifColumnMissing ORDERS NOTE" gives arg1 ORDERS and arg2 NOTE.
        String[] values = TextUtils.split(sql, ' ', '"');
        String statementId = values[0];
        String arg1 = values.length >= 2 ? values[1] : "";
        String arg2 = values.length >= 3 ? values[2] : "";
        String arg3 = values.length >= 4 ? values[3] : "";

        if (statementId.equalsIgnoreCase("#ifNotDatabaseType"))
        {
            inIf.set(true);
            result.set(!type.equalsIgnoreCase(arg1));
        } else if (statementId.equalsIgnoreCase("#ifDatabaseType"))
        {
            inIf.set(true);
            result.set(type.equalsIgnoreCase(arg1));
        } else if (statementId.equalsIgnoreCase("#ifTableMissingAndDatabaseType"))
        {
            inIf.set(true);
            // Table lookups upper-case the argument to match the upper-case names in tableNames.
            result.set(!tableNames.contains(arg1.toUpperCase()) && type.equalsIgnoreCase(arg2));
        } else if (statementId.equalsIgnoreCase("#ifTableExists"))
        {
            // A second #if while one is still open is rejected.
            if (inIf.get()) throw new SQLException("nested if not allowed ");
            inIf.set(true);
            result.set(tableNames.contains(arg1.toUpperCase()));
        } else if (statementId.equalsIgnoreCase("#ifTableMissing"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(!tableNames.contains(arg1.toUpperCase()));
        } else if (statementId.equalsIgnoreCase("#ifColumnExists"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(columnExists(tableNames, arg1, arg2, statement));
        } else if (statementId.equalsIgnoreCase("#ifColumnExistsAndDatabaseType"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(columnExists(tableNames, arg1, arg2, statement) && type.equalsIgnoreCase(arg3));
        } else if (statementId.equalsIgnoreCase("#ifColumnMissingAndDatabaseType"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(!columnExists(tableNames, arg1, arg2, statement) && type.equalsIgnoreCase(arg3));
        } else if (statementId.equalsIgnoreCase("#ifColumnMissing"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(!columnExists(tableNames, arg1, arg2, statement));
        } else if (statementId.equalsIgnoreCase("#ifColumnMissingTableExists"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            result.set(columnMissingTableExists(tableNames, arg1, arg2, statement));
        } else if (statementId.equalsIgnoreCase("#ifConstraintExists"))
        {
            if (inIf.get()) throw new SQLException("nested if not allowed");
            inIf.set(true);
            // arg1 is the table and arg2 the foreign key name looked for.
            result.set(constraintExists(arg1, arg2, statement));
        } else if (statementId.equalsIgnoreCase("#else"))
        {
            // Turns the open #if into its else block, which runs when the condition failed.
            if (!inIf.get()) throw new SQLException("else without #if");
            inIf.set(false);
            inElse.set(true);
        } else if (statementId.equalsIgnoreCase("#endIf"))
        {
            // #endIf closes either kind of block. result is left as it is, since it only counts
            // while a block is open.
            if (!inIf.get() && !inElse.get()) throw new SQLException("endIf without #if or #else");
            inIf.set(false);
            inElse.set(false);
        } else if (statementId.equalsIgnoreCase("#skipCreateExistingTables"))
            skipCreateExistingTables.set(true);
        else if (statementId.equalsIgnoreCase("#skipCreateColumnsInMissingTables"))
            skipCreateColumnsInMissingTables.set(true);
        else if (statementId.equalsIgnoreCase("#skipCreateExistingColumns"))
            skipCreateExistingColumns.set(true);
        else throw new SQLException("Unknown statement " + sql);
        // Once set, each skip switch stays on for the rest of this run.
        return false; // no sql statement
    }

    /**
     * Classifies the statement first. CREATE TABLE goes to commitTable, and ALTER TABLE ... ADD
     * may be skipped under the skip switches. DROP TABLE drops its name from tableNames before
     * running.
     */
    private void commit(ExtendedConnection connection, Set<String> tableNames, boolean useForce, ExtendedStatement statement, boolean skipCreateExistingTables, boolean skipCreateExistingColumns, boolean skipCreateColumnsInMissingTables, String sql) throws SQLException
    {
        String comment = getTableComment(sql);
        if (comment != null)
        {
            commitTable(connection, tableNames, statement, skipCreateExistingTables, sql, comment);
            return;
        } else if (TextUtils.startsWithIgnoreCase(sql, "ALTER TABLE") && TextUtils.containsIgnoreCase(sql, " ADD "))
        {
            // For "ALTER TABLE T ADD C INT", i points at " ADD ", the table name is "T" and the
            // column is the first word after ADD, "C".
            int i = TextUtils.indexOfIgnoreCase(sql, " ADD ", 0);
            String tableName = sql.substring("ALTER TABLE".length(), i).trim();
            // Adding a column to a table that is not in tableNames is skipped when that switch is
            // on.
            if (skipCreateColumnsInMissingTables && (!tableNames.contains(tableName.toUpperCase()))) return;
            String columnName = sql.substring(i + " ADD ".length()).trim();
            i = columnName.indexOf(' ');
            if (i != -1) columnName = columnName.substring(0, i);
            // When that switch is on, the database is asked whether the column already exists
            // before the ALTER is run.
            if (skipCreateExistingColumns && SqlUtils.columnExists(statement, tableName, columnName)) return;
        } else if (TextUtils.startsWithIgnoreCase(sql, "DROP TABLE"))
        {
            //DROP TABLE DV_HISTORY
            String[] words = TextUtils.split(sql, ' ', '"');
            // The name is removed before execution, so later directives treat the table as
            // missing.
            tableNames.remove(words[2].toUpperCase());
        }

        // Every statement is committed right after it runs.
        try
        {
            statement.execute(sql);
            connection.commit();
        } catch (SQLException e)
        {
            // With a non-empty tableNames, failing CREATE INDEX and CREATE SEQUENCE statements are
            // ignored; every other failure is rethrown.
            if (useForce || (!sql.toUpperCase().contains("CREATE INDEX") && !sql.toUpperCase().contains("CREATE SEQUENCE")))
                throw e;
        }
    }

    /**
     * Cleans the CREATE TABLE text, skips tables already known when that switch is on, runs the
     * hooks around the execution, and records the new name.
     */
    private void commitTable(ExtendedConnection connection, Set<String> tableNames, ExtendedStatement statement, boolean skipCreateExistingTables, String sql, String comment) throws SQLException
    {
        if (!comment.isEmpty())
            sql = TextUtils.replaceAll(TextUtils.replaceAll(sql, " " + comment + " ", " "), comment, "");
        // Column markers only guide the getters and are not sent to the database.
        sql = TextUtils.replaceAll(TextUtils.replaceAll(sql, "/*MODIFIABLE*/", ""), "/*SPARSE*/", "");
        int i = sql.indexOf('('); // get table name
        // The statement must contain '('. The third word before it is the table name, which
        // requires the attribute comment to be gone.
        String name = TextUtils.split(sql.substring(0, i), ' ', '"')[2];
        if (skipCreateExistingTables && (tableNames.contains(name.toUpperCase()))) return;
        if (beforeTableCreateListener != null) sql = beforeTableCreateListener.apply(statement, sql);
        statement.execute(sql);
        connection.commit();
        // The name is added only after a successful commit, so later directives and statements see
        // the table as present.
        tableNames.add(name.toUpperCase());
        if (afterTableCreatedListener != null)
        {
            afterTableCreatedListener.accept(statement, sql);
            connection.commit();
        }
    }

    /**
     * Returns null for a statement that is not CREATE TABLE, an empty array when there is no
     * attribute comment, and otherwise the words inside it.
     */
    private static String[] getTableAttributes(String sql)
    {
        String comment = getTableComment(sql);
        if (comment == null) return null;
        if (comment.isEmpty()) return Clasz.strings.emptyArray();
        return TextUtils.split(comment.substring(2, comment.length() - 2).trim(), ' ');
    }

    private static String getTableComment(String sql)
    {
        if (!TextUtils.startsWithIgnoreCase(sql, "CREATE")) return null;
        int i = TextUtils.indexOfIgnoreCase(sql, "TABLE", 0);
        if (i == -1) return null;
        // TABLE found right at position 7, directly after "CREATE ", means there is no attribute
        // comment.
        if ("CREATE ".length() == i) return "";
        String comment = sql.substring("CREATE ".length(), i - 1).trim();
        if (comment.isEmpty()) return "";
        // Words other than a comment between CREATE and TABLE make the statement count as not a
        // plain table creation.
        if (!comment.startsWith("/*")) return null;
        if (!comment.endsWith("*/")) return null;
        return comment;
    }

    /**
     * Lists the table names of CREATE TABLE statements whose text contains "expiryTime". The match
     * is case-sensitive and may fall anywhere in the statement.
     */
    public String[] getRollingBarreledTables()
    {
        ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
        int n = statements.size();
        for (int i = 0; i < n; ++i)
        {
            String line = statements.get(i);
            if (!line.isEmpty() && line.charAt(0) == '#')
                continue;
            String comment = getTableComment(line);
            if (comment == null) continue;
            String[] values = TextUtils.split(line.substring(0, line.indexOf('(')), ' ', '"');
            // The table name is the last word before the opening parenthesis.
            if (line.contains("expiryTime")) b.add(values[values.length - 1]);
        }
        return b.build();
    }

    /**
     * Lists CREATE TABLE names whose attribute words pass selector; tables without an attribute
     * comment are tested with an empty array.
     */
    public String[] getAllTables(Predicate<String[], Error> selector)
    {
        ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
        int n = statements.size();
        for (int i = 0; i < n; ++i)
        {
            String line = statements.get(i);
            if (!line.isEmpty() && line.charAt(0) == '#')
                continue;
            String[] attributes = getTableAttributes(line);
            if (attributes == null) continue;
            if (!selector.test(attributes)) continue;
            String[] words = TextUtils.split(line.substring(0, line.indexOf('(')), ' ', '"');
            b.add(words[words.length - 1]);
        }
        return b.build();
    }

    public Map<String, ReadOnlyHashSet<String>> getModifiableColumns()
    {
        Map<String, ReadOnlyHashSet<String>> map = new HashMap<>();
        int n = statements.size();
        for (int i = 0; i < n; ++i)
        {
            String line = statements.get(i);
            if (!line.isEmpty() && line.charAt(0) == '#') continue;
            String[] attributes = getTableAttributes(line);
            if (attributes == null) continue;
            if (!StringArrayUtils.contains(attributes, "SYNCHRONIZED")) continue;
            String[] values = TextUtils.split(line.substring(0, line.indexOf('(')), ' ', '"');
            String tableName = values[values.length - 1];
            // Splits the column list on commas outside double quotes, so each part describes one
            // column.
            String[] columns = TextUtils.split(line.substring(line.indexOf('(') + 1), ',', '"');
            ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
            for (String column : columns)
            {
                String[] words = TextUtils.split(column, ' ', '"');
                // The first word of a column part is taken as the column name.
                if (StringArrayUtils.contains(words, "/*MODIFIABLE*/")) b.add(words[0]);
            }
            if (!b.isEmpty())
                CollectionUtils.extend(map, tableName, new ReadOnlyHashSet<>(b.build(), TextUtils::hash32IgnoreCase));
        }
        return map;
    }

    /**
     * Like getModifiableColumns, but for every CREATE TABLE statement, whatever its attributes,
     * and for any marker word given by the caller.
     */
    public Map<String, ReadOnlyHashSet<String>> getColumns(String marker)
    {
        Map<String, ReadOnlyHashSet<String>> map = new HashMap<>();
        int n = statements.size();
        for (int i = 0; i < n; ++i)
        {
            String line = statements.get(i);
            if (!line.isEmpty() && line.charAt(0) == '#') continue;
            String comment = getTableComment(line);
            if (comment == null) continue;
            String[] values = TextUtils.split(line.substring(0, line.indexOf('(')), ' ', '"');
            String tableName = values[values.length - 1];
            String[] columns = TextUtils.split(line.substring(line.indexOf('(') + 1), ',', '"');
            ArrayBuilder<String> b = Clasz.strings.newArrayBuilder();
            for (String s : columns)
            {
                String[] words = TextUtils.split(s, ' ', '"');
                if (StringArrayUtils.contains(words, marker)) b.add(words[0]);
            }
            if (!b.isEmpty())
                CollectionUtils.extend(map, tableName, new ReadOnlyHashSet<>(b.build(), TextUtils::hash32IgnoreCase));
        }
        return map;
    }

    /**
     * Returns true on the first foreign key of tableName whose name matches constraintName,
     * ignoring case, and false when none does. It uses the connection's current catalog and
     * schema.
     */
    private static boolean constraintExists(String tableName, String constraintName, Statement statement) throws SQLException
    {
        statement.setMaxRows(1);
        Connection connection = ObjectUtils.ignoreCloseable(statement.getConnection());
        // Lists the foreign keys of the table, whatever table they refer to. Column 12 is FK_NAME.
        try (ResultSet resultSet = connection.getMetaData().getImportedKeys(connection.getCatalog(), connection.getSchema(), tableName))
        {
            while (resultSet.next())
                if (resultSet.getString(12).equalsIgnoreCase(constraintName)) return true;
            return false;
        }
    }

    /**
     * The metadata query is only made for tables present in tableNames; a missing table counts as
     * a missing column.
     */
    private static boolean columnExists(Set<String> tableNames, String tableName, String attributeName, Statement statement) throws SQLException
    {
        return tableNames.contains(tableName.toUpperCase()) && SqlUtils.columnExists(statement, tableName, attributeName);
    }

    /**
     * True only when the table is in tableNames and the database reports no such column.
     */
    private static boolean columnMissingTableExists(Set<String> tableNames, String tableName, String attributeName, Statement statement) throws SQLException
    {
        return tableNames.contains(tableName.toUpperCase()) && !SqlUtils.columnExists(statement, tableName, attributeName);
    }
}
