package nl.ixvodex.util.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.TextUtils;

/**
 * Reads a dBase level 7 file from a stream, record by record. The header, the field descriptors
 * and the dictionaries of dbz columns are read in the constructor.
 * <p>
 * A dbz column has an integer type code (NumberType ordinal + 1) in descriptor byte 35 and a
 * dictionary flag in byte 36. The dictionaries follow the header terminator, in column order: a
 * count, then per value its byte length and bytes, all integers 4 bytes little-endian.
 */
public class DBaseFileReader implements AutoCloseable {

    private final DataInputStream inputStream;
    private final String virtualFileName;
    private final Charset charset;
    private final TimeZone timeZone;
    private final int rows;
    private final DBaseColumn[] columns;
    private final byte[] record;

    private int rowsRead = 0;

    /**
     * @param virtualFileName the name of the file the stream holds
     * @param charset decodes names, text and dictionaries
     * @param timeZone the zone of the local dates and times stored in DATE and TIME_STAMP fields
     */
    public DBaseFileReader(final InputStream inputStream, final String virtualFileName, final Charset charset, final TimeZone timeZone) throws IOException {
        this.inputStream = new DataInputStream(inputStream);
        this.virtualFileName = virtualFileName;
        this.charset = charset;
        this.timeZone = timeZone;

        final byte[] header = new byte[DBaseUtils.HEADER_LENGTH];
        this.inputStream.readFully(header);
        if ((header[0] & 7) != DBaseVersion.VII.getCode()) {
            throw new IOException("Unsupported dBase version " + (header[0] & 7) + " in " + virtualFileName);
        }
        rows = (int) DBaseUtils.getInteger(header, 4, 4, false);
        final int headerLength = (int) DBaseUtils.getInteger(header, 8, 2, false);
        record = new byte[(int) DBaseUtils.getInteger(header, 10, 2, false)];

        final List<byte[]> descriptors = new ArrayList<>();
        int b;
        while ((b = this.inputStream.read()) != DBaseUtils.HEADER_TERMINATOR) {
            if (b == -1) throw new EOFException("No header terminator in " + virtualFileName);
            final byte[] descriptor = new byte[DBaseUtils.DESCRIPTOR_LENGTH];
            descriptor[0] = (byte) b;
            this.inputStream.readFully(descriptor, 1, descriptor.length - 1);
            descriptors.add(descriptor);
        }

        columns = new DBaseColumn[descriptors.size()];
        int offset = 1;
        for (int i = 0; i < columns.length; i++) {
            final byte[] descriptor = descriptors.get(i);
            int nameLength = 0;
            while (nameLength < 32 && descriptor[nameLength] != 0) nameLength++;
            final DBaseColumnType type = DBaseColumnType.ofLetter((char) (descriptor[32] & 0xFF));
            if (type == null) {
                throw new IOException("Unsupported field type " + (char) (descriptor[32] & 0xFF) + " in " + virtualFileName);
            }
            int length = descriptor[33] & 0xFF;
            int decimals = descriptor[34] & 0xFF;
            if (type == DBaseColumnType.CHARACTER) {
                // Text wider than 255 keeps the high byte of its length in the decimal count.
                length |= decimals << 8;
                decimals = 0;
            }
            final NumberType intType = descriptor[35] == 0 ? null : NumberType.values()[descriptor[35] - 1];
            final byte[][] encodedDictionary = descriptor[36] == 0 ? null : readDictionary();
            String[] dictionary = null;
            if (encodedDictionary != null) {
                dictionary = new String[encodedDictionary.length];
                for (int j = 0; j < dictionary.length; j++) dictionary[j] = new String(encodedDictionary[j], charset);
            }
            columns[i] = new DBaseColumn(null, new String(descriptor, 0, nameLength, charset), type, offset, length, decimals, intType, dictionary, null,
                    encodedDictionary, (int) DBaseUtils.getInteger(descriptor, 40, 4, true));
            offset += length;
        }

        // Anything between the terminator and the first record (not counting dictionaries) is skipped.
        this.inputStream.skipNBytes(Math.max(0, headerLength - (DBaseUtils.HEADER_LENGTH + DBaseUtils.DESCRIPTOR_LENGTH * columns.length + 1)));
    }

    private byte[][] readDictionary() throws IOException {
        final byte[] integer = new byte[4];
        inputStream.readFully(integer);
        final byte[][] dictionary = new byte[(int) DBaseUtils.getInteger(integer, 0, 4, false)][];
        for (int i = 0; i < dictionary.length; i++) {
            inputStream.readFully(integer);
            dictionary[i] = new byte[(int) DBaseUtils.getInteger(integer, 0, 4, false)];
            inputStream.readFully(dictionary[i]);
        }
        return dictionary;
    }

    public String getVirtualFileName() {
        return virtualFileName;
    }

    public int getColumns() {
        return columns.length;
    }

    /**
     * 0-based.
     */
    public DBaseColumn getColumn(final int index) {
        return columns[index];
    }

    /**
     * The record count from the header.
     */
    public int getRows() {
        return rows;
    }

    /**
     * Moves to the next record; deleted records are skipped. False after the last record, at the
     * end-of-file mark or at the end of the stream.
     */
    public boolean next() throws IOException {
        while (rowsRead < rows) {
            final int flag = inputStream.read();
            if (flag == -1 || flag == DBaseUtils.END_OF_FILE) return false;
            record[0] = (byte) flag;
            inputStream.readFully(record, 1, record.length - 1);
            rowsRead++;
            if (flag != '*') return true;
        }
        return false;
    }

    /**
     * The trimmed text, or the dictionary value; null for a blank field or the null code.
     */
    public String getString(final DBaseColumn column) throws IOException {
        if (column.getIntType() != null) {
            final long index = getBinary(column);
            return index == column.getIntType().getNullValue() ? null : column.getDictionary()[(int) index];
        }
        return TextUtils.trimToNull(new String(record, column.getOffset(), column.getLength(), charset));
    }

    /**
     * T, t, Y or y is true, F, f, N or n false, anything else null.
     */
    public Boolean getBoolean(final DBaseColumn column) throws IOException {
        switch (record[column.getOffset()]) {
            case 'T':
            case 't':
            case 'Y':
            case 'y':
                return Boolean.TRUE;
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /**
     * Epoch millis of a TIME_STAMP or DATE field (a date at midnight) in the reader's time zone,
     * or nullValue.
     */
    public long getTimeStamp(final DBaseColumn column, final long nullValue) throws IOException {
        if (column.getType() == DBaseColumnType.DATE) {
            final String text = TextUtils.trimToNull(new String(record, column.getOffset(), 8, StandardCharsets.US_ASCII));
            if (text == null) return nullValue;
            return LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(timeZone.toZoneId()).toInstant().toEpochMilli();
        }
        final long day = DBaseUtils.getInteger(record, column.getOffset(), 4, true);
        final long millis = DBaseUtils.getInteger(record, column.getOffset() + 4, 4, true);
        if (day == 0 && millis == 0) return nullValue;
        return LocalDate.ofEpochDay(day - DBaseUtils.JULIAN_DAY_OF_EPOCH).atStartOfDay().plusNanos(millis * 1000000)
                .atZone(timeZone.toZoneId()).toInstant().toEpochMilli();
    }

    public int getInteger(final DBaseColumn column, final int nullValue) throws IOException {
        return (int) getLong(column, nullValue);
    }

    /**
     * The decimal text or the binary value; nullValue for a blank field or the null code.
     */
    public long getLong(final DBaseColumn column, final long nullValue) throws IOException {
        if (column.getIntType() != null) {
            final long value = getBinary(column);
            return value == column.getIntType().getNullValue() ? nullValue : value;
        }
        final String text = TextUtils.trimToNull(new String(record, column.getOffset(), column.getLength(), StandardCharsets.US_ASCII));
        return text == null ? nullValue : Long.parseLong(text);
    }

    /**
     * NaN for null.
     */
    public float getFloat(final DBaseColumn column) throws IOException {
        return (float) getDouble(column);
    }

    /**
     * NaN for null.
     */
    public double getDouble(final DBaseColumn column) throws IOException {
        if (column.getType() == DBaseColumnType.DOUBLE) {
            return Double.longBitsToDouble(DBaseUtils.getInteger(record, column.getOffset(), Double.BYTES, true));
        }
        if (column.getIntType() != null) {
            final long value = getBinary(column);
            return value == column.getIntType().getNullValue() ? Double.NaN : value;
        }
        final String text = TextUtils.trimToNull(new String(record, column.getOffset(), column.getLength(), StandardCharsets.US_ASCII));
        return text == null ? Double.NaN : Double.parseDouble(text);
    }

    /**
     * Closes the stream; closing a closed stream does nothing.
     */
    @Override
    public void close() {
        ExceptionUtils.close(inputStream);
    }

    private long getBinary(final DBaseColumn column) {
        return DBaseUtils.getInteger(record, column.getOffset(), column.getIntType().getSize(), column.getIntType().isSigned());
    }
}
