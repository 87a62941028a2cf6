/*
 * Exports a result set to a dBase file. All rows are first buffered into a MemoryResultSet, a
 * column definition is derived per column from its SQL type and buffered values, and a version VII
 * header is written; then each row is copied and an end-of-file mark is written. For a target with
 * extension "dbz", string columns become enumerations of their distinct trimmed values and integer
 * columns get a best-fitting signed integer type. Otherwise strings are sized to their longest
 * value and integers to their widest decimal text. Deriving columns scans the buffered rows again,
 * so the input is read once and rewound with beforeFirst each time.
 */
package nl.ixvodex.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.DuplicateException;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseColumnType;
import nl.ixvodex.util.io.DBaseFileWriter;
import nl.ixvodex.util.io.DBaseVersion;

public final class ResultSetUtils {
    private ResultSetUtils() {}

    /**
     * The header needs the row count and every column width before any row is written, which is
     * why the rows are buffered first. A null target disables enumeration.
     */
    public static void copyResultSetToDbf(final ExtendedResultSet
                                                                              resultSet, final String resultSetName, final OutputStream outputStream, final String target, final Charset charset, final TimeZone timeZone)
            throws IOException, SQLException {

        final MemoryResultSet memoryResultSet = new MemoryResultSet(resultSet, resultSetName);
        final DBaseColumn[] columns = createColumns(memoryResultSet, target != null && "dbz".equalsIgnoreCase(FileUtils.getFileExt(target)));

        // try-with-resources closes the writer even when a row copy fails.
        try (DBaseFileWriter writer = new DBaseFileWriter(outputStream, target, charset, timeZone)) {
            writer.setVersion(DBaseVersion.VII);
            writer.setRows(memoryResultSet.size());

            // Rows are written against the columns returned by the writer, not the ones built by
            // createColumns.
            final DBaseColumn[] createdColumns = writer.addColumnsBasedOn(columns);
            writer.writeHeader();

            // Column derivation left the cursor after scanning, so it is rewound before copying.
            memoryResultSet.beforeFirst();
            while (memoryResultSet.next()) {
                copyResultSetRow(memoryResultSet, writer, createdColumns);
                writer.writeRow();
            }

            writer.writeEndOfFileMark();
        }
    }

    /**
     * Columns are built in result set order using 1-based JDBC indexes; a repeated column name
     * ends the export with IllegalArgumentException.
     */
    private static DBaseColumn[] createColumns(final MemoryResultSet
                                                                               memoryResultSet, final boolean allowEnums) throws SQLException {
        final int columnCount = memoryResultSet.getMetaData().getColumnCount();
        final Set<String> names = new HashSet<String>(columnCount);

        final DBaseColumn[] columns = new DBaseColumn[columnCount];
        for (int i = 0; i < columnCount; i++) {
            final DBaseColumn column = createColumn(memoryResultSet, i + 1, allowEnums);

            try {
                CollectionUtils.extend(names, column.getName());
            } catch (DuplicateException e) {
                throw new IllegalArgumentException("Duplicate column in " + memoryResultSet);
            }

            columns[i] = column;
        }

        return columns;
    }

    /**
     * Maps the SQL type of column col to a dBase column; any type not listed throws
     * UnsupportedOperationException with the type name, code, column and table.
     */
    private static DBaseColumn createColumn(final MemoryResultSet memoryResultSet, final int col, final boolean allowEnums)
                                                                                                                            throws SQLException {
        final ResultSetMetaData metaData = memoryResultSet.getMetaData();
        final String colName = metaData.getColumnName(col);
        switch (metaData.getColumnType(col)) {
            // Character types
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
            case Types.CLOB:
            case Types.CHAR:
            case Types.VARCHAR:
                // Only trimmed, non-blank distinct values are kept, so widths and enumerations
                // ignore surrounding spaces.
                final String[] uniqueStrings = getUniqueStrings(memoryResultSet, col);
                if (allowEnums && uniqueStrings.length != 0) {
                    // With n distinct values, the width is the size of the smallest unsigned
                    // integer type that can hold indexes 0 to n-1.
                    final NumberType type = NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0, uniqueStrings.length - 1);
                    return new DBaseColumn(null, colName, DBaseColumnType.CHARACTER, 0, type.getSize(), 0, type, uniqueStrings, null, null, 0);
                } else {
                    // Width is the longest distinct trimmed value, and at least 1, so an all-null
                    // column still gets a 1-wide field.
                    return new DBaseColumn(null, colName, DBaseColumnType.CHARACTER, 0, Math.max(1, StringArrayUtils.getMaxLength(uniqueStrings, 0, uniqueStrings.length)), 0, null, null, null, null, 0);
                }
            case Types.BOOLEAN:
            case Types.BIT:
                return new DBaseColumn(null, colName, DBaseColumnType.LOGICAL, 0, 1, 0, null, null, null, null, 0);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                long min = memoryResultSet.getMinLong(col);
                long max = memoryResultSet.getMaxLong(col);
                // A minimum of Long.MIN_VALUE gets a 1-wide numeric column.
                if (min == Long.MIN_VALUE) {
                    return new DBaseColumn(null, colName, DBaseColumnType.NUMERIC, 0, 1, 0, null, null, null, null, 0);
                } else if (!allowEnums) {
                    // Width counts the minus sign. Example: min -1234 and max 99 give "-1234" (5)
                    // and "99" (2), so the width is 5.
                    final int length = Math.max(Long.toString(min).length(), Long.toString(max).length());
                    return new DBaseColumn(null, colName, DBaseColumnType.NUMERIC, 0, length, 0, null, null, null, null, 0);
                } else {
                    final NumberType numberType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, min, max, false);
                    assert numberType != null;
                    return new DBaseColumn(null, colName, DBaseColumnType.NUMERIC, 0, numberType.getSize(), 0, numberType, null, null, null, 0);
                }
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                // All floating and decimal types are stored as 8-byte doubles, so decimal scale is
                // not kept.
                return new DBaseColumn(null, colName, DBaseColumnType.DOUBLE, 0, Double.BYTES, 0, null, null, null, null, 0);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Date, time and timestamp all become an 8-byte timestamp column.
                return new DBaseColumn(null, colName, DBaseColumnType.TIME_STAMP, 0, 8, 0, null, null, null, null, 0);
            default:
                throw new UnsupportedOperationException("Unsupported column type " + metaData.getColumnTypeName(col) + " (" + metaData.getColumnType(col) + ") for column " + metaData.getColumnName(col) + " in table " + metaData.getTableName(col));
        }
    }

    /**
     * wasNull() must follow its getter directly. A missing value becomes null, Long.MIN_VALUE or
     * NaN, depending on the column type.
     */
    private static void copyResultSetRow(final ResultSet resultSet, final DBaseFileWriter writer, final
    DBaseColumn[] dbaseColumns) throws IOException, SQLException {
        for (int i = 0; i < dbaseColumns.length; i++) {
            final DBaseColumn dbaseColumn = dbaseColumns[i];
            switch (dbaseColumn.getType()) {
                case CHARACTER:
                    // Null strings are passed through to the writer as null.
                    writer.setString(dbaseColumn, resultSet.getString(i + 1));
                    break;
                case LOGICAL:
                    final boolean b = resultSet.getBoolean(i + 1);
                    writer.setBoolean(dbaseColumn, resultSet.wasNull() ? null : b);
                    break;
                case TIME_STAMP:
                    final Timestamp ts = resultSet.getTimestamp(i + 1);
                    // Long.MIN_VALUE stands in for a null timestamp and is also passed as the
                    // marker for missing values.
                    writer.setTimeStamp(dbaseColumn, ts == null ? Long.MIN_VALUE : ts.getTime(), Long.MIN_VALUE);
                    break;
                case NUMERIC:
                    // Numeric columns from createColumn always have zero decimals, so values go
                    // through getLong.
                    assert dbaseColumn.getDecimals() == 0;
                    long d = resultSet.getLong(i + 1);
                    if (resultSet.wasNull()) d = Long.MIN_VALUE;
                    writer.setInteger(dbaseColumn, d, Long.MIN_VALUE);
                    break;
                case DOUBLE:
                    double x = resultSet.getDouble(i + 1);
                    if (resultSet.wasNull()) x = Double.NaN;
                    writer.setDouble(dbaseColumn, x);
                    break;
                default:
                    // Any other column type ends the export.
                    throw new RuntimeException();
            }
        }
    }

    /**
     * Rewinds and walks every buffered row; the HashSet means the order of the returned values is
     * not specified.
     */
    private static String[] getUniqueStrings(final MemoryResultSet memoryResultSet, final int colIndexBase1) throws SQLException {
        memoryResultSet.beforeFirst();
        final Set<String> strings = new HashSet<String>();
        memoryResultSet.forEach(() -> {
            try {
                final String trimmedStringOrNull = TextUtils.trimToNull(memoryResultSet.getString(colIndexBase1));
                if (trimmedStringOrNull != null) strings.add(trimmedStringOrNull);
            } catch (SQLException e) {
                throw sneakyThrow(e);
            }
        });
        return Clasz.strings.newArrayFrom(strings);
    }

    // rethrows a checked exception from a callback that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
