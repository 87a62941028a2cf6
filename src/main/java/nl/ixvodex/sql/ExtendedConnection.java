/*
 * Extends the JDBC connection with callback-based query helpers and covariant statement types. The
 * blob and clob defaults open a stream through the abstract getters and close it with
 * try-with-resources once the parser or consumer finishes. The single-value getters build on
 * parseSingleRow, passing a sentinel default that means no row was found.
 */
package nl.ixvodex.sql;

import java.sql.Connection;
import java.sql.SQLException;

import nl.ixvodex.util.ElapsedTime;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;

public interface ExtendedConnection extends Connection
{
	ElapsedTime getElapsedTime();

	Connection getNativeConnection();

	/**
	 * The covariant return types let callers use the extended statement methods without casting.
	 */
	ExtendedPreparedStatement prepareStatement(String sql)
		throws SQLException;

	ExtendedPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException;

	ExtendedStatement createStatement()
		throws SQLException;

	ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException;

	ExtendedStatement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException;

	BlobInputStream getBlobInputStream(long blobId, nl.ixvodex.util.function.Runnable<SQLException> onClose)
		throws SQLException;

	boolean isClosed();

	<E extends Throwable> BlobInputStream getBlobInputStream(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder)
		throws SQLException, E;

	/**
	 * The stream is closed as soon as parser returns or throws, so the parser must fully read what
	 * it needs and must not return an object that reads from the stream later.
	 */
	default <T, E1 extends Throwable, E2 extends Throwable> T parseBlob(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Function<BlobInputStream, T, E2> parser)
		throws SQLException, E1, E2
	{
		try (BlobInputStream in = getBlobInputStream(sql, parameterBinder))
		{
			return parser.apply(in);
		}
	}

	/**
	 * As with parseBlob, the stream is closed when consumer returns or throws; the consumer must
	 * not hand the stream on for later use.
	 */
	default <E1 extends Throwable, E2 extends Throwable> void consumeBlob(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Consumer<BlobInputStream, E2> consumer)
		throws SQLException, E1, E2
	{
		try (BlobInputStream in = getBlobInputStream(sql, parameterBinder))
		{
			consumer.accept(in);
		}
	}

	<E extends Throwable> ClobReader getClobReader(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder)
		throws SQLException, E;

	/**
	 * Unlike parseBlob, the binder and parser here share one exception type E.
	 */
	default <T, E extends Throwable> T parseClob(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, Function<ClobReader, T, E> parser)
		throws SQLException, E
	{
		try (ClobReader in = getClobReader(sql, parameterBinder))
		{
			return parser.apply(in);
		}
	}

	default <E1 extends Throwable, E2 extends Throwable> void consumeClob(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Consumer<ClobReader, E2> consumer)
		throws SQLException, E1, E2
	{
		try (ClobReader in = getClobReader(sql, parameterBinder))
		{
			consumer.accept(in);
		}
	}

	ExtendedDataSource getDataSource();

	long getTransactionStartTime();

	/**
	 * The override declares no SQLException, so callers of close on this type need no catch;
	 * isClosed above does the same.
	 */
	void close();

	<T, E extends Throwable> T parse(String sql, Function<ExtendedResultSet, T, E> parser)
		throws SQLException, E;

	<T, E1 extends Throwable, E2 extends Throwable> T parse(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Function<ExtendedResultSet, T, E2> parser)
		throws SQLException, E1, E2;

	<E extends Throwable> void executeQuery(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder, Consumer<ExtendedResultSet, E> consumer)
		throws SQLException, E;

	<E extends Throwable> void executeQuery(String sql, Consumer<ExtendedResultSet, E> consumer)
		throws SQLException, E;

	<E extends Throwable> void execute(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder)
		throws SQLException, E;

	void commit(String sql)
		throws SQLException;

	<T, E extends Throwable> T tryExecute(String sql, Function<ExtendedPreparedStatement, T, E> function)
		throws SQLException, E;

	<E1 extends Throwable, E2 extends Throwable> void upsert(
		String updateSql, Predicate<ExtendedPreparedStatement, E1> statementPredicate,
		String insertSql, Consumer<ExtendedPreparedStatement, E2> statementConsumer)
		throws SQLException, E1, E2;

	<T, E extends Throwable> T parseSingleRow(String sql, Function<ExtendedResultSet, T, E> parser, T defaultValue)
		throws SQLException, E;

	<T, E1 extends Throwable, E2 extends Throwable> T parseSingleRow(String sql, Consumer<ExtendedPreparedStatement, E1> parameterBinder, Function<ExtendedResultSet, T, E2> parser, T defaultValue)
		throws SQLException, E1, E2;

	/**
	 * When there is no row, parseSingleRow gives back the Integer.MIN_VALUE default, which is
	 * turned into an SQLException. A stored value that really equals Integer.MIN_VALUE is rejected
	 * the same way, so this getter cannot return that number.
	 */
	default int getInt(String sql) throws SQLException
	{
		final int intValue = parseSingleRow(sql, rs -> rs.getInt(1), Integer.MIN_VALUE);
		if (intValue == Integer.MIN_VALUE)
			throw new SQLException(sql + " row missing or column value is null");
		return intValue;
	}

	/**
	 * Same sentinel rule as the unbound getInt; parameterBinder sets the statement's parameters
	 * before it runs and may throw its own E.
	 */
	default <E extends Throwable> int getInt(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E
	{
		final int intValue = parseSingleRow(sql, parameterBinder, rs -> rs.getInt(1), Integer.MIN_VALUE);
		if (intValue == Integer.MIN_VALUE)
			throw new SQLException(sql + " row missing or column value is null");
		return intValue;
	}

	/**
	 * Long.MIN_VALUE is the sentinel here. A missing row, or a stored value equal to it, raises an
	 * SQLException instead of being returned.
	 */
	default long getLong(String sql) throws SQLException
	{
		final long longValue = parseSingleRow(sql, rs -> rs.getLong(1), Long.MIN_VALUE);
		if (longValue == Long.MIN_VALUE)
			throw new SQLException(sql + " row missing or column value is null");
		return longValue;
	}

	default <E extends Throwable> long getLong(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E
	{
		final long longValue = parseSingleRow(sql, parameterBinder, rs -> rs.getLong(1), Long.MIN_VALUE);
		if (longValue == Long.MIN_VALUE)
			throw new SQLException(sql + " row missing or column value is null");
		return longValue;
	}

	/**
	 * Unlike the numeric getters, this returns null rather than throwing when no row is found.
	 * JDBC getString also gives null for SQL NULL, so callers cannot tell the two cases apart.
	 */
	default String getString(String sql) throws SQLException
	{
		return parseSingleRow(sql, rs -> rs.getString(1), null);
	}

	/**
	 * The parameter-bound form of getString: it likewise returns null for a missing row instead of
	 * throwing.
	 */
	default <E extends Throwable> String getString(String sql, Consumer<ExtendedPreparedStatement, E> parameterBinder) throws SQLException, E
	{
		return parseSingleRow(sql, parameterBinder, rs -> rs.getString(1), null);
	}
}
