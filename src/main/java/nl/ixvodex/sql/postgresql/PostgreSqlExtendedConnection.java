/*
 * Connection for a PostgreSQL data source that creates PostgreSQL statements and streams a blob
 * column out of a single-row query. Blobs under 1 MiB come back from one query. Larger blobs are
 * read lazily, with one SUBSTR query per read call, each bound with the caller's parameter setter.
 * The row's modificationTime is compared with its starting value once the last chunk has been read
 * or a chunk came back without a stream.
 */
package nl.ixvodex.sql.postgresql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import nl.ixvodex.sql.BlobInputStream;
import nl.ixvodex.sql.DefaultExtendedConnection;
import nl.ixvodex.sql.DefaultExtendedDataSource;
import nl.ixvodex.sql.DefaultExtendedStatement;
import nl.ixvodex.sql.ExtendedPreparedStatement;
import nl.ixvodex.sql.NativeConnection;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.io.IORecoverableException;

public class PostgreSqlExtendedConnection extends DefaultExtendedConnection {
    /**
     * Package-private; PostgreSqlExtendedDataSource.createExtendedConnection builds it around each
     * new native connection.
     */
    PostgreSqlExtendedConnection(final DefaultExtendedDataSource dataSource, final NativeConnection nativeConnection) throws SQLException {
        super(dataSource, nativeConnection);
    }

    @Override
    protected PostgreSqlExtendedStatement createExtendedStatement(final DefaultExtendedStatement.NativeStatement nativeStatement) throws SQLException {
        return new PostgreSqlExtendedStatement(this, nativeStatement);
    }

    @Override
    public <E extends Throwable> BlobInputStream getBlobInputStream(
            final String query,
            final Consumer<ExtendedPreparedStatement, E> parameterSetter) throws SQLException, E {
        // The query must have the form SELECT column FROM ...: for "SELECT data FROM blobs WHERE
        // id = ?" the column is "data" and the table expression is " FROM blobs WHERE id = ?".
        // Every derived query reuses that expression, so the setter's placeholders keep their
        // indexes.
        int selectSep = TextUtils.indexOfIgnoreCase(query, " FROM ", 0);
        if (selectSep == -1 || !TextUtils.startsWithIgnoreCase(query, "SELECT "))
            throw new SQLException(String.format("query SELECT columnName FROM ... expected instead of %s", query));
        String columnName = query.substring("SELECT ".length(), selectSep);
        String tableExpression = query.substring(selectSep);

        // The length fetched here fixes how many bytes the stream hands out.
        int blobSize = getInt(String.format("SELECT LENGTH(%s) %s", columnName, tableExpression), parameterSetter);

        // Below 1 MiB (1048576 bytes) the original query returns the whole value in one go.
        if (blobSize < 1024 * 1024) {
            return parseSingleRow(query, parameterSetter, res -> res.getBinaryStream(columnName), null);
        }

        // A large blob needs a modificationTime column in the same row. The value read here is the
        // reference for detecting an update during the chunked reads.
        long modificationTime = parseSingleRow(String.format("SELECT modificationTime %s", tableExpression), parameterSetter,
                res -> res.getTimeStampAsMillis("modificationTime"), Long.MIN_VALUE);

        return new BlobInputStream(new InputStream() {

            private int pos = 0;

            @Override
            public int read() {
                throw new UnsupportedOperationException("impossible, never called by BlobInputStream");
            }

            @Override
            public int read(final byte[] buffer, final int offset, final int length) throws IOException {
                // Once pos reaches blobSize, end of data is reported without another query.
                if (pos == blobSize) return -1;
                // For example, with blobSize 1500000, pos 1048576 and length 1048576, chunkLength
                // is 451424, giving SUBSTR(col, 1048577, 451424).
                int chunkLength = Math.min(length, blobSize - pos);
                try {
                    boolean result = parseSingleRow(String.format("SELECT SUBSTR(%s, %d, %d) AS %s %s",
                            columnName, pos + 1, chunkLength, columnName, tableExpression),
                            parameterSetter,
                            res -> {
                                try (BlobInputStream inputStream = res.getBinaryStream(columnName)) {
                                    if (inputStream == null) return false;
                                    IOUtils.readFully(inputStream, buffer, offset, chunkLength);
                                }
                                return true;
                            }, false
                    );
                    pos += chunkLength;

                    // Middle chunks return at once. The modification check runs only after the
                    // last chunk or a chunk without a stream, so a change between middle chunks is
                    // noticed only at that point.
                    if (result && pos < blobSize) {
                        return chunkLength;
                    }

                    long modificationTimeCurrent = parseSingleRow(String.format("SELECT modificationTime %s", tableExpression),
                            parameterSetter,
                            res -> res.getTimeStampAsMillis("modificationTime"), Long.MIN_VALUE);
                    if (modificationTimeCurrent != modificationTime)
                        throw new IORecoverableException("blob changed while reading");

                    if (result) return chunkLength;
                    // pos has already been advanced, so pos - chunkLength + 1 is the 1-based start
                    // of the failed chunk.
                    throw new SQLException(String.format("Failed to read blob chunk from %d", pos - chunkLength + 1));
                } catch (SQLRecoverableException e) {
                    throw new IORecoverableException(e);
                } catch (RuntimeException | Error | IORecoverableException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IOException(e);
                }
            }
        }, blobSize, LongConsumer.NULL, nl.ixvodex.util.function.Runnable.none(), Consumer.none(), Math.min(blobSize, 1024 * 1024));
    }
}
