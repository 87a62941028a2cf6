package nl.ixvodex.util.io;

/**
 * dBase field types, with the type letter stored in the field descriptor.
 */
public enum DBaseColumnType {
    /** Fixed-width text, or in a dbz file a binary index into the column's dictionary. */
    CHARACTER('C'),
    /** Right-aligned decimal text, or in a dbz file a binary integer. */
    NUMERIC('N'),
    /** T or F, ? for null. */
    LOGICAL('L'),
    /** YYYYMMDD, blank for null. */
    DATE('D'),
    /** Julian day number and milliseconds of the day, two 4-byte little-endian ints; all zeros is null. */
    TIME_STAMP('@'),
    /** 8-byte IEEE double, little-endian; NaN is null. */
    DOUBLE('O');

    private final char letter;

    DBaseColumnType(final char letter) {
        this.letter = letter;
    }

    public char getLetter() {
        return letter;
    }

    /**
     * Returns null for a letter of no type here.
     */
    public static DBaseColumnType ofLetter(final char letter) {
        for (DBaseColumnType type : values()) {
            if (type.letter == letter) return type;
        }
        return null;
    }
}
