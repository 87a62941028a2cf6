package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.TextUtils;

/**
 * Writes a dBase level 7 file to a stream, in the order version, row count, columns, header, rows,
 * end-of-file mark. The stream cannot seek back, so the row count must be set before the header.
 * <p>
 * Columns with an intType (dbz files) are stored as little-endian binary integers, and the
 * dictionaries of CHARACTER columns follow the header terminator (see DBaseFileReader). Each
 * field of the current record starts out null; set values go into it until writeRow.
 */
public class DBaseFileWriter implements AutoCloseable {

    private final OutputStream outputStream;
    private final String target;
    private final Charset charset;
    private final TimeZone timeZone;

    private DBaseVersion version = DBaseVersion.VII;
    private int rows;
    private DBaseColumn[] columns = new DBaseColumn[0];
    private byte[] record = new byte[1];

    /**
     * @param target the file name, for messages; may be null
     * @param charset encodes names, text and dictionaries
     * @param timeZone the zone of the local date and time stored in TIME_STAMP fields
     */
    public DBaseFileWriter(final OutputStream outputStream, final String target, final Charset charset, final TimeZone timeZone) {
        this.outputStream = outputStream;
        this.target = target;
        this.charset = charset;
        this.timeZone = timeZone;
    }

    public void setVersion(final DBaseVersion version) {
        this.version = version;
    }

    public void setRows(final int rows) {
        this.rows = rows;
    }

    /**
     * Lays out the requested columns in the record and returns the columns to write rows with.
     * Names are cut to the 31 bytes a descriptor holds. Text widths are given in characters and
     * become bytes in the charset, so every value of the requested width fits.
     */
    public DBaseColumn[] addColumnsBasedOn(final DBaseColumn[] requested) {
        final DBaseColumn[] created = new DBaseColumn[requested.length];
        final float maxBytesPerChar = charset.newEncoder().maxBytesPerChar();
        int offset = 1;
        for (int i = 0; i < requested.length; i++) {
            final DBaseColumn column = requested[i];
            String name = column.getName();
            while (name.getBytes(charset).length > DBaseUtils.MAX_NAME_LENGTH) {
                name = name.substring(0, name.length() - 1);
            }

            int length = column.getLength();
            Map<String, Integer> dictionaryIndexes = null;
            byte[][] encodedDictionary = null;
            if (column.getDictionarySize() > 0) {
                final String[] dictionary = column.getDictionary();
                dictionaryIndexes = new HashMap<>(dictionary.length * 2);
                encodedDictionary = new byte[dictionary.length][];
                for (int j = 0; j < dictionary.length; j++) {
                    dictionaryIndexes.put(dictionary[j], j);
                    encodedDictionary[j] = dictionary[j].getBytes(charset);
                }
            } else if (column.getType() == DBaseColumnType.CHARACTER) {
                length = (int) Math.ceil(length * maxBytesPerChar);
            }

            created[i] = new DBaseColumn(column, name, column.getType(), offset, length, column.getDecimals(), column.getIntType(),
                    column.getDictionary(), dictionaryIndexes, encodedDictionary, column.getNextAutoIncrementValue());
            offset += length;
        }
        columns = created;
        record = new byte[offset];
        clearRecord();
        return created;
    }

    /**
     * Writes the file header, the field descriptors, the terminator and the dictionaries.
     */
    public void writeHeader() throws IOException {
        final byte[] header = new byte[DBaseUtils.HEADER_LENGTH + DBaseUtils.DESCRIPTOR_LENGTH * columns.length + 1];
        final LocalDate today = LocalDate.now(timeZone.toZoneId());
        header[0] = (byte) version.getCode();
        header[1] = (byte) (today.getYear() - 1900);
        header[2] = (byte) today.getMonthValue();
        header[3] = (byte) today.getDayOfMonth();
        DBaseUtils.putInteger(header, 4, 4, rows);
        DBaseUtils.putInteger(header, 8, 2, header.length);
        DBaseUtils.putInteger(header, 10, 2, record.length);

        for (int i = 0; i < columns.length; i++) {
            final DBaseColumn column = columns[i];
            final int descriptorOffset = DBaseUtils.HEADER_LENGTH + DBaseUtils.DESCRIPTOR_LENGTH * i;
            final byte[] name = column.getName().getBytes(charset);
            System.arraycopy(name, 0, header, descriptorOffset, name.length);
            header[descriptorOffset + 32] = (byte) column.getType().getLetter();
            header[descriptorOffset + 33] = (byte) column.getLength();
            // Text wider than 255 keeps the high byte of its length in the decimal count.
            header[descriptorOffset + 34] = (byte) (column.getType() == DBaseColumnType.CHARACTER ? column.getLength() >> 8 : column.getDecimals());
            // dbz: the integer type code and the dictionary flag go into reserved bytes.
            header[descriptorOffset + 35] = (byte) (column.getIntType() == null ? 0 : column.getIntType().ordinal() + 1);
            header[descriptorOffset + 36] = (byte) (column.getEncodedDictionary() == null ? 0 : 1);
            DBaseUtils.putInteger(header, descriptorOffset + 40, 4, column.getNextAutoIncrementValue());
        }
        header[header.length - 1] = DBaseUtils.HEADER_TERMINATOR;
        outputStream.write(header);

        final byte[] integer = new byte[4];
        for (DBaseColumn column : columns) {
            final byte[][] dictionary = column.getEncodedDictionary();
            if (dictionary == null) continue;
            DBaseUtils.putInteger(integer, 0, 4, dictionary.length);
            outputStream.write(integer);
            for (byte[] value : dictionary) {
                DBaseUtils.putInteger(integer, 0, 4, value.length);
                outputStream.write(integer);
                outputStream.write(value);
            }
        }
    }

    /**
     * The value is trimmed; null or blank is null. A dictionary column stores the index of the
     * value in its dictionary.
     */
    public void setString(final DBaseColumn column, final String value) {
        final String trimmed = TextUtils.trimToNull(value);
        if (column.getIntType() != null) {
            DBaseUtils.putInteger(record, column.getOffset(), column.getLength(),
                    trimmed == null ? column.getIntType().getNullValue() : column.getDictionaryIndexes().get(trimmed));
        } else {
            Arrays.fill(record, column.getOffset(), column.getOffset() + column.getLength(), (byte) ' ');
            if (trimmed != null) {
                final byte[] bytes = trimmed.getBytes(charset);
                System.arraycopy(bytes, 0, record, column.getOffset(), Math.min(bytes.length, column.getLength()));
            }
        }
    }

    /**
     * T or F; ? for null.
     */
    public void setBoolean(final DBaseColumn column, final Boolean value) {
        record[column.getOffset()] = (byte) (value == null ? '?' : value ? 'T' : 'F');
    }

    /**
     * Stores the local date and time of millis in the writer's time zone, as the Julian day number
     * and the milliseconds of the day. Null is all zeros.
     */
    public void setTimeStamp(final DBaseColumn column, final long millis, final long nullValue) {
        if (millis == nullValue) {
            DBaseUtils.putInteger(record, column.getOffset(), 8, 0);
        } else {
            final LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), timeZone.toZoneId());
            DBaseUtils.putInteger(record, column.getOffset(), 4, dateTime.toLocalDate().toEpochDay() + DBaseUtils.JULIAN_DAY_OF_EPOCH);
            DBaseUtils.putInteger(record, column.getOffset() + 4, 4, dateTime.toLocalTime().toNanoOfDay() / 1000000);
        }
    }

    /**
     * Right-aligned decimal text, blank for null; with an intType the binary value or its null code.
     */
    public void setInteger(final DBaseColumn column, final long value, final long nullValue) {
        if (column.getIntType() != null) {
            DBaseUtils.putInteger(record, column.getOffset(), column.getLength(), value == nullValue ? column.getIntType().getNullValue() : value);
        } else {
            Arrays.fill(record, column.getOffset(), column.getOffset() + column.getLength(), (byte) ' ');
            if (value != nullValue) {
                final byte[] digits = Long.toString(value).getBytes(StandardCharsets.US_ASCII);
                if (digits.length > column.getLength()) {
                    throw new IllegalArgumentException(value + " does not fit in column " + column.getName() + " of " + target);
                }
                System.arraycopy(digits, 0, record, column.getOffset() + column.getLength() - digits.length, digits.length);
            }
        }
    }

    /**
     * NaN is null.
     */
    public void setDouble(final DBaseColumn column, final double value) {
        DBaseUtils.putInteger(record, column.getOffset(), Double.BYTES, Double.doubleToLongBits(value));
    }

    /**
     * Writes the current record and starts a new one with all fields null.
     */
    public void writeRow() throws IOException {
        outputStream.write(record);
        clearRecord();
    }

    public void writeEndOfFileMark() throws IOException {
        outputStream.write(DBaseUtils.END_OF_FILE);
    }

    /**
     * Flushes; the stream stays open, it belongs to the caller.
     */
    @Override
    public void close() throws IOException {
        outputStream.flush();
    }

    private void clearRecord() {
        record[0] = ' ';
        for (DBaseColumn column : columns) {
            switch (column.getType()) {
                case CHARACTER:
                    setString(column, null);
                    break;
                case NUMERIC:
                    setInteger(column, Integer.MIN_VALUE, Integer.MIN_VALUE);
                    break;
                case LOGICAL:
                    setBoolean(column, null);
                    break;
                case TIME_STAMP:
                    setTimeStamp(column, Long.MIN_VALUE, Long.MIN_VALUE);
                    break;
                case DOUBLE:
                    setDouble(column, Double.NaN);
                    break;
                default:
                    Arrays.fill(record, column.getOffset(), column.getOffset() + column.getLength(), (byte) ' ');
            }
        }
    }
}
