/*
 * Estimates how much storage each table's data takes and logs it next to the database's own
 * reported size. run lists the tables, sums what runTable returns for each, then logs the
 * calculated and actual totals. runTable multiplies each fixed-size column's size by the row
 * count. It then runs one OCTET_LENGTH query to measure the variable-length columns row by row,
 * and logs a per-column breakdown.
 */
package nl.ixvodex.sql;

import java.sql.SQLException;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.StringJoiner;
import nl.ixvodex.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DatabaseTableSpaceAnalyser
{
	private static final Logger log = LogManager.getFormatterLogger();

	private DatabaseTableSpaceAnalyser()
	{
	}

	public static void run(ExtendedDataSource source)
	{
		try
		{
			// When this is -1, only the calculated total is logged below.
			final long size = source.getSize();

			long total = 0;

			// A table whose query fails is logged, skipped and left out of the calculated total.
			for (final String tableName : SqlUtils.getTableNames(source))
			{
				try
				{
					total += runTable(source, tableName);
				}
				catch (SQLException e)
				{
					log.warn("Table %s left out of the calculated size: %s", tableName, e);
				}
			}

			log.info("Calculated database size %s", ByteSize.toStringLazy(total));

			if (size != -1)
				log.info("Actual database size %s", ByteSize.toStringLazy(size));
		}
		catch (SQLException e)
		{
			log.error(e);
		}
	}

	public static long runTable(ExtendedDataSource source, String tableName)
		throws SQLException
	{
		// An empty table returns 0 at once, so neither the metadata lookup nor the per-row query
		// runs.
		final int rowCount = source.getInt("SELECT COUNT(1) FROM " + tableName);

		if (rowCount == 0)
		{
			log.info("Table " + tableName + " :  0 rows ");
			return 0;
		}

		final MemoryResultSetMetaData tableMetaData = source.getTableMetaData(tableName);
		final long[] sizes = new long[tableMetaData.getColumnCount()];
		for (int c = 0; c < sizes.length; c++)
		{
			final int fieldSize = SqlUtils.getFieldSize(tableMetaData, c + 1, SqlUtils.SizeMethod.DISK);
			// A negative size marks a column with no fixed size; it stays 0 here and is filled by
			// the per-row query. For example, a 4-byte column over 1000 rows gives 4000.
			if (fieldSize >= 0)
				sizes[c] = (long) fieldSize * rowCount;
		}

		// columns without a fixed size are measured row by row
		if (SqlUtils.getDynamicLengthColumns(tableMetaData, SqlUtils.SizeMethod.DISK).length > 0)
		source.executeQuery(
			"SELECT " +
			TextUtils.join(
				SqlUtils.getDynamicLengthColumns(source.getTableMetaData(tableName), SqlUtils.SizeMethod.DISK),
				column -> "OCTET_LENGTH(" + column.toLowerCase() + ")", ',', '\0') +
			" FROM " + tableName,
			rs ->
			{
				final int columnCount = tableMetaData.getColumnCount();
				for (int c = 0; c < columnCount; c++)
					if (SqlUtils.getFieldSize(tableMetaData, c + 1, SqlUtils.SizeMethod.DISK) < 0)
						sizes[c] = 0;

				rs.forEach(() ->
				{
					int index = 1;
					for (int c = 0; c < columnCount; c++)
					{
						int fieldSize = SqlUtils.getFieldSize(tableMetaData, c + 1, SqlUtils.SizeMethod.DISK);
						// The select list holds only the negative-size columns, in column order,
						// so index advances only for those and stays aligned with the result set.
						// -2 columns are sized through getLobSize of the octet length. Other
						// variable columns count at least 1 byte per row, so a 0 from getInt adds
						// 1.
						if (fieldSize < 0)
							sizes[c] += fieldSize == -2 ?
										SqlUtils.getLobSize(rs.getInt(index++)) :
										Math.max(1, rs.getInt(index++));
					}
				});
			});

		final long sum = LongArrayUtils.sum(sizes);

		final StringJoiner joiner = StringJoiner.newSkipMissing(";");
		joiner.add("Table " + tableName + " : " + rowCount + " rows " + ByteSize.toString(sum));
		for (int c = 0; c < sizes.length; c++)
			joiner.add(tableMetaData.getColumnName(c + 1) + " " + ByteSize.toString(sizes[c]));

		log.info(joiner);

		return sum;
	}
}
