/*
 * Checked exception for failed signature verification, built from either a plain message or a
 * cause.
 */
package at.prilara.common.exception.internal;

public class SignatureVerificationException extends Exception {

    public SignatureVerificationException(String message) {
        super(message);
    }

    public SignatureVerificationException(Throwable throwable) {
        super(throwable);
    }

}
