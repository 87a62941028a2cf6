package nl.ixvodex.util;

/**
 * Binary integer types by byte size. Each type keeps one code outside its value range free as a
 * null code: the lowest code for a signed type (INT8 holds -127..127 and -128 is null), the
 * highest for an unsigned type (UINT8 holds 0..254 and 255 is null). For INT32 and INT64 the
 * null code is Integer.MIN_VALUE and Long.MIN_VALUE, the usual null markers.
 */
public enum NumberType {
    INT8(1, true),
    INT16(2, true),
    INT32(4, true),
    INT64(8, true),
    UINT8(1, false),
    UINT16(2, false),
    UINT32(4, false);

    /**
     * Ordered by size, so the first fitting type is the smallest.
     */
    public static final NumberType[] SIGNED_INTEGER_TYPES = {INT8, INT16, INT32, INT64};
    public static final NumberType[] UNSIGNED_INTEGER_TYPES = {UINT8, UINT16, UINT32};

    private final int size;
    private final boolean signed;
    private final long minValue;
    private final long maxValue;
    private final long nullValue;

    NumberType(final int size, final boolean signed) {
        this.size = size;
        this.signed = signed;
        final int bits = size * 8;
        if (signed) {
            this.nullValue = bits == 64 ? Long.MIN_VALUE : -(1L << (bits - 1));
            this.minValue = nullValue + 1;
            this.maxValue = -minValue;
        } else {
            this.nullValue = (1L << bits) - 1;
            this.minValue = 0;
            this.maxValue = nullValue - 1;
        }
    }

    /**
     * Size in bytes of the binary form.
     */
    public int getSize() {
        return size;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * The code outside min..max that stands for null.
     */
    public long getNullValue() {
        return nullValue;
    }

    /**
     * The first of types whose range holds min..max; throws IllegalArgumentException when none does.
     */
    public static NumberType getBestSuitableIntType(final NumberType[] types, final long min, final long max) {
        return getBestSuitableIntType(types, min, max, true);
    }

    /**
     * The first of types whose range holds min..max. When none does it throws
     * IllegalArgumentException if required, else returns null.
     */
    public static NumberType getBestSuitableIntType(final NumberType[] types, final long min, final long max, final boolean required) {
        for (NumberType type : types) {
            if (type.minValue <= min && max <= type.maxValue) return type;
        }
        if (required) throw new IllegalArgumentException("No integer type holds " + min + ".." + max);
        return null;
    }
}
