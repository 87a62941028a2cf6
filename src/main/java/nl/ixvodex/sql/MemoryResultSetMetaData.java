/*
 * Copies a JDBC ResultSetMetaData into per-column arrays once, so later queries are answered from
 * memory and never go back to the driver. The main constructor reads the source one column at a
 * time and keeps only the columns its filter accepts. For each kept column it cuts the label at
 * the first '#', packs eight boolean properties into one bit set, and lets a callback replace the
 * column type. Getters take the usual 1-based index, check it against columnCount and read slot
 * index-1. The filter methods build a new snapshot that uses this one as its source, and a
 * case-insensitive label set backs containsColumn.
 */
package nl.ixvodex.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.IdentityKeyProvider;
import nl.ixvodex.util.ReadOnlyHashSet;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TriFunction;
import nl.ixvodex.util.function.IntConsumer;
import nl.ixvodex.util.function.IntPredicate;
import nl.ixvodex.util.function.Predicate;

public final class MemoryResultSetMetaData implements ResultSetMetaData, IdentityKeyProvider {
	/**
	 * Each flag is one bit of the column's entry in flags. A column that is auto-increment and
	 * signed stores 1 | 16 = 17, and each boolean getter masks its own bit back out.
	 */
	private static final int AUTO_INCREMENT_FLAG = 1;
	private static final int CASE_SENSITIVE_FLAG = 1 << 1;
	private static final int SEARCHABLE_FLAG = 1 << 2;
	private static final int CURRENCY_FLAG = 1 << 3;
	private static final int SIGNED_FLAG = 1 << 4;
	private static final int READ_ONLY_FLAG = 1 << 5;
	private static final int WRITABLE_FLAG = 1 << 6;
	private static final int DEFINITELY_WRITABLE_FLAG = 1 << 7;

	/**
	 * Drawn once per instance and left out of equals and hashCode, so two equal snapshots still
	 * have different keys.
	 */
	private final long identityKey = IdentityKey.next();

	private final int columnCount;
	private final int[] nullable;
	private final int[] flags;
	private final int[] columnDisplaySizes;
	private final String[] columnLabels;
	private final String[] columnNames;
	private final String[] schemaNames;
	private final int[] precisions;
	private final int[] scales;
	private final String[] tableNames;
	private final String[] catalogNames;
	private final int[] columnTypes;
	private final String[] columnTypeNames;
	private final String[] columnClassNames;
	/**
	 * Built from columnLabels with hash32IgnoreCase, so every probe into it must hash with that
	 * same function.
	 */
	private final ReadOnlyHashSet<String> columnLabelsSet;

	/**
	 * Already a snapshot, the argument itself is returned with nothing copied; any other metadata
	 * is copied with all its columns.
	 */
	public static MemoryResultSetMetaData ensureInMemory(ResultSetMetaData metaData) throws SQLException {
		return metaData instanceof MemoryResultSetMetaData
				? ((MemoryResultSetMetaData)metaData)
				: new MemoryResultSetMetaData(metaData);
	}

	public MemoryResultSetMetaData(ResultSetMetaData metaData) throws SQLException {
		// Keeps every column and gives no default table name.
		this(metaData, i -> true, null, TriFunction.NULL);
	}

	/**
	 * The filter receives the source's 1-based column index. The arrays are sized for the kept
	 * columns, so a filtered snapshot equals one built from a source with just those columns. If
	 * the source has 5 columns and the filter keeps 2 and 4, columnCount is 2 and column 1 here is
	 * source column 2. resultSetMetaDataType may return null to keep the driver's type.
	 */
	public MemoryResultSetMetaData(
			ResultSetMetaData metaData,
			IntPredicate<SQLException> filter,
			String defaultTableName,
			TriFunction<String, ResultSetMetaData, Integer,Integer,SQLException> resultSetMetaDataType
	) throws SQLException {
		Arguments.require.notNull(metaData).notNull(filter);
		// A first pass counts the kept columns to size the arrays. The filter runs twice per
		// column, here and again in the fill loop, so it must give the same answer both times, or
		// the fill loop overruns the arrays or leaves slots empty.
		int sourceColumnCount = metaData.getColumnCount();
		int columnCount = 0;
		for (int column = 1; column <= sourceColumnCount; column++)
			if (filter.test(column))
				columnCount++;
		this.nullable = Clasz.ints.newArray(columnCount);
		this.flags = Clasz.ints.newArray(columnCount);
		this.columnDisplaySizes = Clasz.ints.newArray(columnCount);
		this.columnLabels = Clasz.strings.newArray(columnCount);
		this.columnNames = Clasz.strings.newArray(columnCount);
		this.schemaNames = Clasz.strings.newArray(columnCount);
		this.precisions = Clasz.ints.newArray(columnCount);
		this.scales = Clasz.ints.newArray(columnCount);
		this.tableNames = Clasz.strings.newArray(columnCount);
		this.catalogNames = Clasz.strings.newArray(columnCount);
		this.columnTypes = Clasz.ints.newArray(columnCount);
		this.columnTypeNames = Clasz.strings.newArray(columnCount);
		this.columnClassNames = Clasz.strings.newArray(columnCount);
		// index is the next free slot, while column walks the source; they differ as soon as the
		// filter drops a column.
		int index = 0;
		for (int column = 1; column <= sourceColumnCount; column++) {
			// The label is read and cut for every source column, including dropped ones. "total#2"
			// becomes "total", a label without '#' is unchanged and null stays null.
			String columnLabel = metaData.getColumnLabel(column);
			if (columnLabel != null) {
				int nameEnd = columnLabel.indexOf('#');
				if (nameEnd != -1)
					columnLabel = columnLabel.substring(0, nameEnd);
			}
			if (filter.test(column)) {
				this.columnLabels[index] = columnLabel;
				this.nullable[index] = metaData.isNullable(column);
				this.flags[index] = getFlags(metaData, column);
				this.columnDisplaySizes[index] = metaData.getColumnDisplaySize(column);
				this.columnNames[index] = metaData.getColumnName(column);
				this.schemaNames[index] = metaData.getSchemaName(column);
				this.precisions[index] = metaData.getPrecision(column);
				this.scales[index] = metaData.getScale(column);
				// The driver's name is trimmed, and when that yields null, defaultTableName takes
				// its place. The type callback sees this resulting name.
				String tableName = TextUtils.defaultIfNull(TextUtils.trimToNull(metaData.getTableName(column)), defaultTableName);
				this.tableNames[index] = tableName;
				this.catalogNames[index] = metaData.getCatalogName(column);
				this.columnTypes[index] = getColumnType(metaData, column, tableName, resultSetMetaDataType);
				this.columnTypeNames[index] = metaData.getColumnTypeName(column);
				this.columnClassNames[index] = metaData.getColumnClassName(column);
				index++;
			}
		}
		// After the loop index equals the array length, so the copy covers every stored label.
		this.columnLabelsSet = new ReadOnlyHashSet<>(
				Clasz.strings.copyOfArrayRange(this.columnLabels, 0, index),
				TextUtils::hash32IgnoreCase
		);
		// Set from index, the number of slots actually filled, which matches the count from the
		// first pass.
		this.columnCount = index;
	}

	private static int getFlags(ResultSetMetaData metaData, int column) throws SQLException {
		// Asks the driver its eight yes/no questions once per kept column; the getters later read
		// the bits back out.
		int flags = 0;
		if (metaData.isAutoIncrement(column))
			flags |= AUTO_INCREMENT_FLAG;
		if (metaData.isCaseSensitive(column))
			flags |= CASE_SENSITIVE_FLAG;
		if (metaData.isSearchable(column))
			flags |= SEARCHABLE_FLAG;
		if (metaData.isCurrency(column))
			flags |= CURRENCY_FLAG;
		if (metaData.isSigned(column))
			flags |= SIGNED_FLAG;
		if (metaData.isReadOnly(column))
			flags |= READ_ONLY_FLAG;
		if (metaData.isWritable(column))
			flags |= WRITABLE_FLAG;
		if (metaData.isDefinitelyWritable(column))
			flags |= DEFINITELY_WRITABLE_FLAG;
		return flags;
	}

	// the given function may override the type; otherwise the driver's column type is used
	private static int getColumnType(ResultSetMetaData metaData, int column, String tableName, TriFunction<String, ResultSetMetaData, Integer,Integer,SQLException> resultSetMetaDataType) throws SQLException {
		// Called once per kept column with the defaulted table name and the source's 1-based
		// index.
		Integer type = resultSetMetaDataType.apply(tableName, metaData, column);
		return type != null ? type : metaData.getColumnType(column);
	}


	/**
	 * Columns are 1-based, bounded by columnCount.
	 */
	private void checkColumnIndex(int columnIndex) {
		// Both 0 and columnCount + 1 are rejected, with an IllegalArgumentException rather than an
		// SQLException; with no columns, every index fails.
		if (columnIndex <= 0 || columnIndex > this.columnCount)
			throw new IllegalArgumentException("columnIndex <= 0 || columnIndex > " + columnCount + ", was " + columnIndex);
	}

	@Override
	public <T> T unwrap(Class<T> iface) {
		// Both wrapper methods throw for any argument.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	@Override
	public boolean isAutoIncrement(int column) {
		checkColumnIndex(column);
		// column - 1 turns the 1-based JDBC index into an array slot; the same conversion is used
		// by every getter below.
		return (this.flags[column - 1] & AUTO_INCREMENT_FLAG) != 0;
	}

	@Override
	public boolean isCaseSensitive(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & CASE_SENSITIVE_FLAG) != 0;
	}

	@Override
	public boolean isSearchable(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & SEARCHABLE_FLAG) != 0;
	}

	@Override
	public boolean isCurrency(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & CURRENCY_FLAG) != 0;
	}

	@Override
	public int isNullable(int column) {
		checkColumnIndex(column);
		// Nullability is kept as the driver's int code, not as a flag bit.
		return this.nullable[column - 1];
	}

	@Override
	public boolean isSigned(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & SIGNED_FLAG) != 0;
	}

	@Override
	public int getColumnDisplaySize(int column) {
		checkColumnIndex(column);
		return this.columnDisplaySizes[column - 1];
	}

	@Override
	public String getColumnLabel(int column) {
		checkColumnIndex(column);
		return this.columnLabels[column - 1];
	}

	@Override
	public String getColumnName(int column) {
		checkColumnIndex(column);
		return this.columnNames[column - 1];
	}

	@Override
	public String getSchemaName(int column) {
		checkColumnIndex(column);
		return this.schemaNames[column - 1];
	}

	@Override
	public int getPrecision(int column) {
		checkColumnIndex(column);
		return this.precisions[column - 1];
	}

	@Override
	public int getScale(int column) {
		checkColumnIndex(column);
		return this.scales[column - 1];
	}

	@Override
	public String getTableName(int column) {
		checkColumnIndex(column);
		return this.tableNames[column - 1];
	}

	@Override
	public String getCatalogName(int column) {
		checkColumnIndex(column);
		return this.catalogNames[column - 1];
	}

	@Override
	public int getColumnType(int column) {
		checkColumnIndex(column);
		return this.columnTypes[column - 1];
	}

	@Override
	public String getColumnTypeName(int column) {
		checkColumnIndex(column);
		return this.columnTypeNames[column - 1];
	}

	@Override
	public boolean isReadOnly(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & READ_ONLY_FLAG) != 0;
	}

	@Override
	public boolean isWritable(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & WRITABLE_FLAG) != 0;
	}

	@Override
	public boolean isDefinitelyWritable(int column) {
		checkColumnIndex(column);
		return (this.flags[column - 1] & DEFINITELY_WRITABLE_FLAG) != 0;
	}

	@Override
	public String getColumnClassName(int column) {
		// TIMESTAMP is checked after the stored type, so an override from resultSetMetaDataType also
		// changes the reported class name.
		checkColumnIndex(column);
		// TIMESTAMP columns always report java.sql.Timestamp
		if (Types.TIMESTAMP == getColumnType(column))
			return Timestamp.class.getName();
		else
			return this.columnClassNames[column - 1];
	}

	public boolean containsColumn(String columnLabel) {
		// Matches ignoring case, so "TOTAL" finds a stored label "total".
		return this.columnLabelsSet.get(TextUtils.hash32IgnoreCase(columnLabel), columnLabel, String::equalsIgnoreCase) != null;
	}

	public MemoryResultSetMetaData filter(IntPredicate<SQLException> filter) throws SQLException {
		// This snapshot is the source, so the filter receives this snapshot's 1-based indices and
		// its labels, which were already cut at '#'.
		return new MemoryResultSetMetaData(this, filter, null, TriFunction.NULL);
	}

	public MemoryResultSetMetaData filterForColumnLabel(Predicate<String, SQLException> filter) throws SQLException {
		// The lambda reads labels from this snapshot, which lines up because the new constructor
		// passes indices of this snapshot.
		return filter(column -> filter.test(getColumnLabel(column)));
	}

	public MemoryResultSetMetaData filterForColumnType(IntPredicate<SQLException> filter) throws SQLException {
		return filter(column -> filter.test(getColumnType(column)));
	}

	public MemoryResultSetMetaData remain(ReadOnlyHashSet<String> selectedColumnLabels) throws SQLException {
		// Keeps the columns whose label is in the given set, ignoring case; the set must be hashed
		// with hash32IgnoreCase for the probe to match. Kept columns stay in this snapshot's
		// order, not the set's.
		return filter(column -> selectedColumnLabels.get(
				TextUtils.hash32IgnoreCase(getColumnLabel(column)),
				getColumnLabel(column),
				String::equalsIgnoreCase
		) != null);
	}

	/**
	 * Passes 1 to columnCount in order; with zero columns the action is never called.
	 */
	public <E extends Throwable> void forEachColumn(IntConsumer<E> action) throws E {
		for (int column = 1; column <= this.columnCount; column++) {
			action.accept(column);
		}
	}
	public <E extends Throwable> int countColumns(IntPredicate<E> filter) throws E {
		int result = 0;
		for (int column = 1; column <= this.columnCount; column++) {
			if (filter.test(column))
				result++;
		}
		return result;
	}

	public <E1 extends Throwable, E2 extends Throwable> void forEachColumnWhere(IntPredicate<E1> filter, IntConsumer<E2> action) throws E1, E2 {
		for (int column = 1; column <= this.columnCount; column++) {
			if (filter.test(column))
				action.accept(column);
		}
	}

	public String[] getColumnLabels() {
		// The labels of all columns in column order, as stored after the '#' cut.
		return Clasz.strings.copyOfArrayRange(this.columnLabels, 0, columnCount);
	}

	@Override
	public long getIdentityKey() {
		return identityKey;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MemoryResultSetMetaData that = (MemoryResultSetMetaData)o;

		// Compares all thirteen per-column arrays. identityKey and columnLabelsSet are left out,
		// and the set is derived from columnLabels anyway; the column count follows from the array
		// lengths.
		if (!Arrays.equals(nullable, that.nullable))
			return false;
		if (!Arrays.equals(flags, that.flags))
			return false;
		if (!Arrays.equals(columnDisplaySizes, that.columnDisplaySizes))
			return false;
		if (!Arrays.equals(columnLabels, that.columnLabels))
			return false;
		if (!Arrays.equals(columnNames, that.columnNames))
			return false;
		if (!Arrays.equals(schemaNames, that.schemaNames))
			return false;
		if (!Arrays.equals(precisions, that.precisions))
			return false;
		if (!Arrays.equals(scales, that.scales))
			return false;
		if (!Arrays.equals(tableNames, that.tableNames))
			return false;
		if (!Arrays.equals(catalogNames, that.catalogNames))
			return false;
		if (!Arrays.equals(columnTypes, that.columnTypes))
			return false;
		if (!Arrays.equals(columnTypeNames, that.columnTypeNames))
			return false;
		return Arrays.equals(columnClassNames, that.columnClassNames);
	}

	@Override
	public int hashCode() {
		// Mixes the same thirteen arrays in the same order that equals compares them, so equal
		// snapshots get equal hashes.
		int result = Arrays.hashCode(nullable);
		result = 31 * result + Arrays.hashCode(flags);
		result = 31 * result + Arrays.hashCode(columnDisplaySizes);
		result = 31 * result + Arrays.hashCode(columnLabels);
		result = 31 * result + Arrays.hashCode(columnNames);
		result = 31 * result + Arrays.hashCode(schemaNames);
		result = 31 * result + Arrays.hashCode(precisions);
		result = 31 * result + Arrays.hashCode(scales);
		result = 31 * result + Arrays.hashCode(tableNames);
		result = 31 * result + Arrays.hashCode(catalogNames);
		result = 31 * result + Arrays.hashCode(columnTypes);
		result = 31 * result + Arrays.hashCode(columnTypeNames);
		result = 31 * result + Arrays.hashCode(columnClassNames);
		return result;
	}

}
