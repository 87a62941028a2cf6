package nl.ixvodex.util.io;

/**
 * dBase file levels, with the version byte at the start of the file.
 */
public enum DBaseVersion {
    /** Level 7: 68-byte header, 48-byte field descriptors, field names up to 31 characters. */
    VII(4);

    private final int code;

    DBaseVersion(final int code) {
        this.code = code;
    }

    /**
     * Bits 0-2 of the first byte of the file.
     */
    public int getCode() {
        return code;
    }
}
