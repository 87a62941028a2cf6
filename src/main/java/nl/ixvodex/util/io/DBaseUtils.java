/*
 * Converts a CSV file into a dBase level 7 file and holds the layout constants and little-endian
 * integer coding that DBaseFileReader and DBaseFileWriter share. convertCsvToDBase parses the text
 * with parseCsv, lets createColumn pick each column's type and width from all its values, then
 * drives a DBaseFileWriter in the order it needs: row count, columns, header, rows, end-of-file
 * mark. putInteger and getInteger are inverses for sizes up to 8 bytes.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * dBase conversions, and the layout constants and integer coding shared by DBaseFileReader and
 * DBaseFileWriter. Binary integers are little-endian.
 */
public final class DBaseUtils {

    /**
     * A written header is 68 bytes, then 48 per field descriptor, then one terminator byte; three
     * columns give 68 + 144 + 1 = 213.
     */
    static final int HEADER_LENGTH = 68;
    static final int DESCRIPTOR_LENGTH = 48;
    /**
     * The descriptor's name area is 32 bytes and the reader stops at the first zero, so a name of
     * at most 31 bytes always leaves a zero after it.
     */
    static final int MAX_NAME_LENGTH = 31;
    static final int HEADER_TERMINATOR = 0x0D;
    static final int END_OF_FILE = 0x1A;
    /**
     * The Julian day number of 1970-01-01.
     */
    static final long JULIAN_DAY_OF_EPOCH = 2440588;

    /**
     * Matches forms such as "12", "-3.", ".5" and "1e5" but not "1.2.3" or "e5"; text such as
     * "NaN" or "Infinity", which Double.parseDouble would accept, makes the column CHARACTER.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    private DBaseUtils() {
    }

    /**
     * Converts a CSV file to a dBase file. The first line holds the column names. The separator is
     * the one of ',', ';' and tab that the first line holds most, ',' if none; a field in double
     * quotes may hold separators, line breaks and "" for a quote. Values are trimmed, and an empty
     * value is null. Blank lines are skipped, and missing fields at the end of a row are null.
     * <p>
     * A column whose values are all int becomes NUMERIC, all numbers DOUBLE, anything else
     * CHARACTER. A target ending in "dbz" (case-insensitive) stores integers and dictionary
     * indexes of text binary, as ResultSetUtils.copyResultSetToDbf does.
     *
     * @param charset the charset of the dBase file
     * @param csvCharset the charset of the CSV file
     */
    public static void convertCsvToDBase(final File csvFile, final Charset charset, final OutputStream outputStream, final String target, final Charset csvCharset)
            throws IOException {
        final List<String[]> lines = parseCsv(new String(Files.readAllBytes(csvFile.toPath()), csvCharset));
        if (lines.isEmpty()) throw new IOException("No header line in " + csvFile);
        final String[] header = lines.get(0);
        final List<String[]> rows = new ArrayList<>(lines.size() - 1);
        for (int i = 1; i < lines.size(); i++) {
            // Rows longer than the header are rejected; shorter rows keep null in their trailing
            // fields because the new array starts out null.
            if (lines.get(i).length > header.length) {
                throw new IOException("Line " + (i + 1) + " of " + csvFile + " has more fields than the header");
            }
            final String[] row = new String[header.length];
            for (int j = 0; j < lines.get(i).length; j++) row[j] = TextUtils.trimToNull(lines.get(i)[j]);
            rows.add(row);
        }

        final boolean allowEnums = target != null && "dbz".equalsIgnoreCase(FileUtils.getFileExt(target));
        final DBaseColumn[] columns = new DBaseColumn[header.length];
        for (int j = 0; j < header.length; j++) {
            columns[j] = createColumn(header[j].trim(), rows, j, allowEnums);
        }

        // No TIME_STAMP column is ever created here, so the zone only sets the header's date;
        // closing the writer only flushes and leaves the caller's stream open.
        try (DBaseFileWriter writer = new DBaseFileWriter(outputStream, target, charset, TimeZoneUtils.GMT)) {
            writer.setVersion(DBaseVersion.VII);
            // The header holds the row count and the stream cannot seek back, so it must be set
            // before writeHeader; blank lines were already dropped by parseCsv.
            writer.setRows(rows.size());
            final DBaseColumn[] createdColumns = writer.addColumnsBasedOn(columns);
            writer.writeHeader();
            for (String[] row : rows) {
                for (int j = 0; j < createdColumns.length; j++) {
                    final DBaseColumn column = createdColumns[j];
                    switch (column.getType()) {
                        case NUMERIC:
                            // Integer.parseInt cannot fail here, since createColumn made a column
                            // NUMERIC only when every non-null value parsed as an int.
                            writer.setInteger(column, row[j] == null ? Integer.MIN_VALUE : Integer.parseInt(row[j]), Integer.MIN_VALUE);
                            break;
                        case DOUBLE:
                            writer.setDouble(column, row[j] == null ? Double.NaN : Double.parseDouble(row[j]));
                            break;
                        default:
                            // Covers CHARACTER columns; for a dbz dictionary column setString
                            // stores the value's index.
                            writer.setString(column, row[j]);
                    }
                }
                writer.writeRow();
            }
            writer.writeEndOfFileMark();
        }
    }

    private static DBaseColumn createColumn(final String name, final List<String[]> rows, final int index, final boolean allowEnums) {
        boolean integers = true;
        boolean numbers = true;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Insertion order is kept, so the dictionary lists values in first-seen order and index 0
        // is the first distinct value.
        final Set<String> values = new LinkedHashSet<>();
        for (String[] row : rows) {
            final String value = row[index];
            if (value == null) continue;
            values.add(value);
            if (integers) {
                try {
                    final int i = Integer.parseInt(value);
                    min = Math.min(min, i);
                    max = Math.max(max, i);
                } catch (NumberFormatException e) {
                    integers = false;
                }
            }
            numbers = numbers && NUMBER.matcher(value).matches();
        }

        // A column with only null values still needs a width, so it becomes CHARACTER of width 1.
        if (values.isEmpty()) {
            return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, 1, 0, null, null, null, null, 0);
        } else if (integers && allowEnums) {
            // Binary storage: the length is the byte size of the signed type chosen for min..max.
            final NumberType numberType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, min, max);
            return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, numberType.getSize(), 0, numberType, null, null, null, 0);
        } else if (integers) {
            // Width comes from the decimal text of the two extremes; min -120 and max 45 give
            // max(4, 2) = 4.
            final int length = Math.max(Integer.toString(min).length(), Integer.toString(max).length());
            return new DBaseColumn(null, name, DBaseColumnType.NUMERIC, 0, length, 0, null, null, null, null, 0);
        } else if (numbers) {
            return new DBaseColumn(null, name, DBaseColumnType.DOUBLE, 0, Double.BYTES, 0, null, null, null, null, 0);
        } else if (allowEnums) {
            // Indexes run from 0 to the count of distinct values minus 1, so three values need the
            // range 0..2.
            final NumberType type = NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0, values.size() - 1);
            return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, type.getSize(), 0, type, Clasz.strings.newArrayFrom(values), null, null, 0);
        } else {
            // Width in characters, at least 1; addColumnsBasedOn turns it into bytes.
            int length = 1;
            for (String value : values) length = Math.max(length, value.length());
            return new DBaseColumn(null, name, DBaseColumnType.CHARACTER, 0, length, 0, null, null, null, null, 0);
        }
    }

    /**
     * The records of the CSV text, each as its fields, untrimmed.
     */
    private static List<String[]> parseCsv(final String text) {
        final int lineEnd = text.indexOf('\n');
        final String firstLine = lineEnd == -1 ? text : text.substring(0, lineEnd);
        char separator = ',';
        // A candidate wins only with strictly more occurrences, so ties keep the earlier one:
        // "a;b\tc" gives ';'. Separators inside quotes are counted too.
        for (char candidate : new char[]{';', '\t'}) {
            if (TextUtils.countChar(firstLine, candidate) > TextUtils.countChar(firstLine, separator)) separator = candidate;
        }

        final List<String[]> records = new ArrayList<>();
        final List<String> fields = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Runs one step past the end with a made-up '\n' so the last record is flushed without a
        // trailing line break; after a real final break this yields one blank field, which is
        // dropped.
        for (int i = 0; i <= text.length(); i++) {
            final char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one line break; a lone CR also ends the line.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                fields.add(field.toString());
                field.setLength(0);
                // A single blank field means a blank line and is skipped; a line holding only ","
                // gives two empty fields and is kept.
                if (fields.size() > 1 || !fields.get(0).isBlank()) records.add(Clasz.strings.newArrayFrom(fields));
                fields.clear();
            } else {
                field.append(c);
            }
        }
        return records;
    }

    static void putInteger(final byte[] bytes, final int offset, final int size, final long value) {
        for (int i = 0; i < size; i++) {
            // Lowest byte first; bytes beyond size are dropped, so 258 in 2 bytes is 02 01.
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Reads size bytes; signed extends the sign of the highest byte.
     */
    static long getInteger(final byte[] bytes, final int offset, final int size, final boolean signed) {
        long value = 0;
        // Builds the value from the highest byte down to the lowest.
        for (int i = size - 1; i >= 0; i--) {
            value = value << 8 | bytes[offset + i] & 0xFF;
        }
        if (signed && size < 8) {
            // Shifting left then arithmetically right copies the top bit up: bytes FE FF with size
            // 2 give 0xFFFE, then -2. At 8 bytes the value is already full width.
            value = value << (64 - 8 * size) >> (64 - 8 * size);
        }
        return value;
    }
}
