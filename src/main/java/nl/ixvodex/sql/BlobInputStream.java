/*
 * Wraps a blob's bytes as a buffered input stream that reports each delivered byte count to
 * readMonitor, hands read, available, mark and reset failures to exceptionConsumer before
 * rethrowing them, and runs onClose once on close. The constructor picks one of two modes: a
 * general InputStream read through the inherited buffer, or a ChunkedByteArrayInputStream that
 * bypasses that buffer. Every override checks byteArrayInputStream to choose its path, and
 * getChunks uses the same switch.
 */
package nl.ixvodex.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.function.Runnable;
import nl.ixvodex.util.io.ChunkedByteArrayInputStream;
import nl.ixvodex.util.io.IORecoverableException;
import nl.ixvodex.util.io.UnsyncBufferedInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlobInputStream extends UnsyncBufferedInputStream {
	private final static Logger log = LogManager.getFormatterLogger();
	private final InputStream inputStream;
	private final Consumer<Throwable, IOException> exceptionConsumer;
	private final long blobSize;
	private final Runnable<SQLException> onClose;
	private final LongConsumer<Error> readMonitor;
	/**
	 * Null in stream mode; when set, read, skip, mark, reset and available calls go to it instead
	 * of the inherited buffer.
	 */
	private final ChunkedByteArrayInputStream byteArrayInputStream;
	/**
	 * Makes close idempotent: the stream close and onClose run at most once per instance.
	 */
	private boolean closed = false;

	// Constructors

	public BlobInputStream(InputStream stream,
	                       long blobSize,
	                       LongConsumer<Error> readMonitor,
	                       Runnable<SQLException> onClose,
	                       Consumer<Throwable, IOException> exceptionConsumer) throws SQLException {
		// Derives the buffer size from blobSize, e.g. a 500-byte blob gets a 500-byte buffer and a
		// 20000-byte blob gets 8192.
		this(stream, blobSize, readMonitor, onClose, exceptionConsumer, getBufferSize(blobSize));
	}

	public BlobInputStream(InputStream inputStream,
	                       long blobSize,
	                       LongConsumer<Error> readMonitor,
	                       Runnable<SQLException> onClose,
	                       Consumer<Throwable, IOException> exceptionConsumer,
	                       int bufferSize) throws SQLException {
		super(inputStream, bufferSize);
		this.inputStream = inputStream;
		this.exceptionConsumer = exceptionConsumer;
		this.byteArrayInputStream = null;
		this.blobSize = blobSize;
		this.onClose = onClose;
		this.readMonitor = readMonitor;
	}

	/**
	 * Accepts -1, which maps to 8192 like a large blob; 0 maps to 1 so the buffer is never
	 * zero-sized; otherwise the size is capped at 8192, so the int cast cannot overflow.
	 */
	private static int getBufferSize(final long blobSize) {
		Arguments.require.min(-1L, blobSize);
		if (blobSize == -1)
			return 8192;
		if (blobSize == 0)
			return 1;
		return (int) Math.min(8192, blobSize);
	}

	public BlobInputStream(ChunkedByteArrayInputStream inputStream,
	                       LongConsumer<Error> readMonitor,
	                       Runnable<SQLException> onClose) {
		// BlobInputStream overrides the methods of UnsyncBufferedInputStream
		// So some changes of field 'in' of that class have no effect.
		// So unless refactoring we have to provide something but basically
		// that is of no use.
		super(new ByteArrayInputStream(Clasz.bytes.emptyArray()), 1);
		this.inputStream = inputStream;
		this.byteArrayInputStream = inputStream;
		// The size is taken from the chunked stream, so this constructor needs no size argument.
		this.blobSize = inputStream.size();
		this.onClose = onClose;
		// In this mode failures go to Consumer.none() instead of a caller-supplied consumer before
		// being rethrown.
		this.exceptionConsumer = Consumer.none();
		this.readMonitor = readMonitor;
	}

	// Methods

	public long getBlobSize() {
		return blobSize;
	}

	@Override
	public int read() throws IOException {
		try {
			final int b = byteArrayInputStream == null ? super.read() : byteArrayInputStream.read();
			// A negative value means end of stream and is not counted; each delivered byte reports
			// 1 to the monitor.
			if (b < 0)
				return b;
			readMonitor.accept(1);
			return b;
		} catch (Error | RuntimeException | IOException e) {
			// If the consumer itself throws an IOException, that exception propagates in place of
			// e.
			exceptionConsumer.accept(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] bytes) throws IOException {
		// read(byte[], int, int) reports a failure to exceptionConsumer itself.
		return read(bytes, 0, bytes.length);
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		try {
			final int count = byteArrayInputStream == null
					? super.read(bytes, offset, length)
					: byteArrayInputStream.read(bytes, offset, length);
			// A count of 0 (zero-length request) or -1 (end of stream) is returned without
			// notifying the monitor.
			if (count <= 0)
				return count;
			readMonitor.accept(count);
			return count;
		} catch (Error | RuntimeException | IOException e) {
			exceptionConsumer.accept(e);
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		return byteArrayInputStream == null ? super.skip(n) : byteArrayInputStream.skip(n);
	}

	@Override
	public void mark(int readLimit) {
		try {
			if (byteArrayInputStream == null)
				super.mark(readLimit);
			else
				byteArrayInputStream.mark(readLimit);
		} catch (Error | RuntimeException e) {
			try {
				exceptionConsumer.accept(e);
			} catch (IOException e1) {
				// mark cannot throw a checked exception, so an IOException from the consumer is
				// wrapped in RuntimeException, which then replaces e.
				throw new RuntimeException(e1);
			}
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return byteArrayInputStream == null ? super.available() : byteArrayInputStream.available();
		} catch (Error | RuntimeException | IOException e) {
			exceptionConsumer.accept(e);
			throw e;
		}
	}

	@Override
	public void reset() throws IOException {
		try {
			if (byteArrayInputStream == null)
				super.reset();
			else
				byteArrayInputStream.reset();
		} catch (Error | RuntimeException | IOException e) {
			exceptionConsumer.accept(e);
			throw e;
		}
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		try {
			// In chunked mode inputStream is the chunked stream itself, so this one call closes
			// the source in both modes.
			inputStream.close();
		} catch (IOException e) {
			// An IORecoverableException from the consumer is swallowed without logging, an
			// Interruption re-sets the current thread's interrupt flag, and any other exception
			// still logs the original IOException.
			try {
				exceptionConsumer.accept(e);
				log.error(e);
			} catch (IORecoverableException e1) {
			} catch (Interruption interruption) {
				ThreadUtils.interrupt(Thread.currentThread());
			} catch (Exception e1) {
				log.error(e);
			}
		}
		// Runs after the close attempt whether or not inputStream.close threw an IOException.
		ExceptionUtils.run(onClose);
	}

	byte[][] getChunks() throws IOException {
		// Chunked mode returns the stored chunks directly, without reading, so the monitor is not
		// called.
		if (byteArrayInputStream != null)
			return byteArrayInputStream.getChunks();
		// Reads through this object, so the monitor counts the bytes and read failures reach
		// exceptionConsumer; chunk size is 1024 when blobSize is -1, else min(blobSize, 8192),
		// e.g. 3000 for a 3000-byte blob.
		return IOUtils.readChunks(this, blobSize==-1 ? 1024 : (int) Math.min(blobSize, 8192));
	}

	/**
	 * Get the original inputstream of the BlobInputStream.
	 * @return original inputstream
	 */
	public InputStream getWrappedInputStream() {
		return inputStream;
	}
}
