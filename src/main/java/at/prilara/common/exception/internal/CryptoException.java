/*
 * Checked exception for cryptographic failures, built from either a cause or a message.
 */
package at.prilara.common.exception.internal;

public class CryptoException extends Exception {

    public CryptoException(Throwable throwable) {
        super(throwable);
    }

    public CryptoException(String message) {
        super(message);
    }

}
