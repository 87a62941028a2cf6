package nl.ixvodex.util;

/**
 * An object with a process-unique key, see {@link IdentityKey}.
 */
public interface IdentityKeyProvider {
    long getIdentityKey();
}
