package at.telrozo.signaturelibrary.Utils.exceptions;

/**
 * Thrown when a required argument of a signing call is missing; the message is an error code.
 */
public class InvalidParameterException extends SignException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
