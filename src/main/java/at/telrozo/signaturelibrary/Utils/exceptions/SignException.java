package at.telrozo.signaturelibrary.Utils.exceptions;

/**
 * Base class for all signature related exceptions.
 */
public class SignException extends Exception {
    public SignException() {
    }

    @Override
    public String getLocalizedMessage() {
        return localizeMessage(super.getMessage());
    }

    /**
     * Both message getters go through localizeMessage, so one subclass override changes both. The
     * default returns the stored message unchanged, which is null when none was given.
     */
    @Override
    public String getMessage() {
        return localizeMessage(super.getMessage());
    }

    public SignException(String message) {
        super(message);
    }

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * This method create a localized message or return the message as it is.
     * This method has to be overwritten by your exception message class.
     *
     * @param message Message which has to be localized.
     * @return The message.
     */
    public String localizeMessage(String message) {
        return message;
    }
}
