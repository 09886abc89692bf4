package at.lanrotia.mobsig.library.util;

/**
 * Algorithm family of a key.
 */
public enum KeyType {
    EC,
    RSA
}
