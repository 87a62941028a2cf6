package nl.ixvodex.util.io;

import java.util.Map;

import nl.ixvodex.util.NumberType;

/**
 * A dBase field. Columns made by DBaseFileWriter.addColumnsBasedOn or read by DBaseFileReader
 * carry their offset in the record; requested columns carry 0.
 * <p>
 * A non-null intType stores the value as a binary integer of that type (dbz files): for NUMERIC
 * the value itself, for CHARACTER the index into the dictionary.
 */
public class DBaseColumn {

    private final DBaseColumn basedOn;
    private final String name;
    private final DBaseColumnType type;
    private final int offset;
    private final int length;
    private final int decimals;
    private final NumberType intType;
    private final String[] dictionary;
    private final Map<String, Integer> dictionaryIndexes;
    private final byte[][] encodedDictionary;
    private final int nextAutoIncrementValue;
    private final int dictionaryMaxLength;

    /**
     * @param basedOn the requested column a writer's column was made from, or null
     * @param offset byte offset in the record; the deletion flag is at 0, so the first field is at 1
     * @param length width in bytes
     * @param dictionaryIndexes the index of each dictionary value, or null
     * @param encodedDictionary the dictionary values in the file's charset, or null
     * @param nextAutoIncrementValue the level 7 descriptor's next autoincrement value
     */
    public DBaseColumn(final DBaseColumn basedOn, final String name, final DBaseColumnType type, final int offset, final int length, final int decimals,
                       final NumberType intType, final String[] dictionary, final Map<String, Integer> dictionaryIndexes, final byte[][] encodedDictionary,
                       final int nextAutoIncrementValue) {
        this.basedOn = basedOn;
        this.name = name;
        this.type = type;
        this.offset = offset;
        this.length = length;
        this.decimals = decimals;
        this.intType = intType;
        this.dictionary = dictionary;
        this.dictionaryIndexes = dictionaryIndexes;
        this.encodedDictionary = encodedDictionary;
        this.nextAutoIncrementValue = nextAutoIncrementValue;
        int maxLength = 0;
        if (dictionary != null) {
            for (String value : dictionary) maxLength = Math.max(maxLength, value.length());
        }
        this.dictionaryMaxLength = maxLength;
    }

    public String getName() {
        return name;
    }

    public DBaseColumnType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDecimals() {
        return decimals;
    }

    public NumberType getIntType() {
        return intType;
    }

    /**
     * 0 without a dictionary.
     */
    public int getDictionarySize() {
        return dictionary == null ? 0 : dictionary.length;
    }

    /**
     * The length in characters of the longest dictionary value, 0 without a dictionary.
     */
    public int getDictionaryMaxLength() {
        return dictionaryMaxLength;
    }

    int getOffset() {
        return offset;
    }

    String[] getDictionary() {
        return dictionary;
    }

    Map<String, Integer> getDictionaryIndexes() {
        return dictionaryIndexes;
    }

    byte[][] getEncodedDictionary() {
        return encodedDictionary;
    }

    int getNextAutoIncrementValue() {
        return nextAutoIncrementValue;
    }
}
