package at.lanrotia.mobsig.library.used;

/**
 * A key could not be created in the Android keystore.
 */
public class KeyStoreServiceException extends Exception {

    public KeyStoreServiceException(String message) {
        super(message);
    }

    public KeyStoreServiceException(Exception cause) {
        super(cause);
    }
}
