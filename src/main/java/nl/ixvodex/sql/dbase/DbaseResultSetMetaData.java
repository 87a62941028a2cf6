/*
 * Presents the column layout of a dBase file, as held by a DBaseFileReader, as JDBC result-set
 * metadata. Each per-column method turns the 1-based JDBC column index into the reader's 0-based
 * index and reads the name, type, length, decimals or dictionary figures from the DBaseColumn.
 * Numeric columns map to DOUBLE when they have decimals, and otherwise to BIGINT or INTEGER. Every
 * column is reported as read-only, not searchable and of unknown nullability, with empty schema,
 * table and catalog names.
 */
package nl.ixvodex.sql.dbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;

import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.io.DBaseColumn;
import nl.ixvodex.util.io.DBaseColumnType;
import nl.ixvodex.util.io.DBaseFileReader;

public class DbaseResultSetMetaData implements ResultSetMetaData
{
    private final DBaseFileReader fileReader;

    public DbaseResultSetMetaData(final DBaseFileReader fileReader)
    {
        this.fileReader = fileReader;
    }

    public int getColumnCount()
    {
        return fileReader.getColumns();
    }

    /**
     * JDBC counts columns from 1 and the reader counts from 0, so column 1 is read as
     * getColumn(0); every per-column method here applies the same shift.
     */
    public String getColumnName(final int columnIndex)
    {
        return fileReader.getColumn(columnIndex - 1).getName();
    }

    public int getScale(final int columnIndex)
    {
        return fileReader.getColumn(columnIndex - 1).getDecimals();
    }

    public int getColumnType(final int columnIndex)
    {
        final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
        switch (column.getType())
        {
            case CHARACTER:
                return Types.VARCHAR;
            case NUMERIC:
                // Any non-zero decimal count wins over the integer type, so a NUMERIC column with
                // 2 decimals is DOUBLE even if it is also flagged INT64.
                if (column.getDecimals() != 0) return Types.DOUBLE;
                if (column.getIntType() == NumberType.INT64) return Types.BIGINT;
                if (column.getIntType() == NumberType.INT32) return Types.INTEGER;

                // With no integer type set, the declared length decides: length 9 holds at most
                // 999999999, which fits an int, while length 10 can exceed 2147483647 and needs a
                // long.
                if (column.getLength() > 9) return Types.BIGINT;
                return Types.INTEGER;
            case LOGICAL:
                return Types.BOOLEAN;
            case DATE:
                return Types.DATE;
            case TIME_STAMP:
                return Types.TIMESTAMP;
            case DOUBLE:
                return Types.DOUBLE;
            // Column types not listed above are reported as VARCHAR here, whereas
            // getColumnTypeName throws for them.
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Gives names that match the codes from getColumnType case for case, so the two switches must
     * be changed together.
     */
    public String getColumnTypeName(final int columnIndex)
    {
        final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
        switch (column.getType())
        {
            case CHARACTER:
                return "VARCHAR";
            case NUMERIC:
                if (column.getDecimals() != 0) return "DOUBLE";
                if (column.getIntType() == NumberType.INT64) return "BIGINT";
                if (column.getIntType() == NumberType.INT32) return "INTEGER";
                if (column.getLength() > 9) return "BIGINT";
                return "INTEGER";
            case LOGICAL:
                return "BOOLEAN";
            case DATE:
                return "DATE";
            case TIME_STAMP:
                return "TIMESTAMP";
            case DOUBLE:
                return "DOUBLE";
            default:
                throw new RuntimeException("missing switch");
        }
    }

    public boolean isAutoIncrement(final int columnIndex)
    {
        return false;
    }

    public boolean isCaseSensitive(final int columnIndex)
    {
        return true;
    }

    public boolean isSearchable(final int columnIndex)
    {
        return false;
    }

    public boolean isCurrency(final int columnIndex)
    {
        return false;
    }

    public int isNullable(final int columnIndex)
    {
        return ResultSetMetaData.columnNullableUnknown;
    }

    public boolean isSigned(final int columnIndex)
    {
        final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
        // Only NUMERIC and DOUBLE columns count as signed; character, logical and date columns do
        // not.
        return column.getType() == DBaseColumnType.NUMERIC || column.getType() == DBaseColumnType.DOUBLE;
    }

    public int getColumnDisplaySize(final int columnIndex)
    {
        final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
        // A column with a dictionary size above zero reports its dictionary maximum length instead
        // of its stored field length.
        if (column.getDictionarySize() > 0) return column.getDictionaryMaxLength();
        return column.getLength();
    }

    public String getColumnLabel(final int columnIndex)
    {
        return getColumnName(columnIndex);
    }

    public String getSchemaName(final int columnIndex)
    {
        return "";
    }

    public int getPrecision(final int columnIndex)
    {
        final DBaseColumn column = fileReader.getColumn(columnIndex - 1);
        // Unlike getColumnDisplaySize, this takes the larger of the two figures whatever the
        // dictionary size, so length 4 with a dictionary maximum of 20 gives 20.
        return Math.max(column.getDictionaryMaxLength(), column.getLength());
    }

    public String getTableName(final int columnIndex)
    {
        return "";
    }

    public String getCatalogName(final int columnIndex)
    {
        return "";
    }

    public boolean isReadOnly(final int columnIndex)
    {
        return true;
    }

    public boolean isWritable(final int columnIndex)
    {
        return false;
    }

    public boolean isDefinitelyWritable(final int columnIndex)
    {
        return false;
    }

    public String getColumnClassName(final int columnIndex)
    {
        return null;
    }

    public <T> T unwrap(final Class<T> iface) throws SQLFeatureNotSupportedException
    {
        // Neither unwrap nor isWrapperFor answers; both throw for any interface passed in.
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isWrapperFor(final Class<?> iface) throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
