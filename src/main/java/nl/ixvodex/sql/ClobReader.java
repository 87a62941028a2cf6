/*
 * Wraps a Reader so that each successful read reports its character count to a read monitor, and
 * closing closes the wrapped reader and then runs the onClose callback, once.
 */
package nl.ixvodex.sql;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.function.Runnable;
import nl.ixvodex.util.io.UncloseableReader;

public final class ClobReader extends UncloseableReader {
	private final Reader reader;
	private final Runnable<SQLException> onClose;
	private final LongConsumer<Error> readMonitor;
	private boolean closed = false;

	// Constructors

	public ClobReader(Reader reader,
	                  LongConsumer<Error> readMonitor,
	                  Runnable<SQLException> onClose) throws SQLException {
		super(reader);
		this.reader = reader;
		this.onClose = onClose;
		this.readMonitor = readMonitor;
	}

	// Methods

	@Override
	public int read() throws IOException {
		final int read = super.read();
		// -1 marks end of input and is not counted.
		if (read != -1)
			readMonitor.accept(1);
		return read;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		final int read = super.read(cbuf, off, len);
		// A result of 0 or -1 is not reported to the monitor.
		if (read > 0)
			readMonitor.accept(read);
		return read;
	}

	// Overrides

	@Override
	public void close() {
		if (closed)
			return;
		// Set before closing so a second call returns at once; the reader is closed before onClose
		// runs.
		closed = true;
		ExceptionUtils.close(reader);
		ExceptionUtils.run(onClose);
	}
}
