/*
 * Base result of these calls: a success flag, a Status, an optional error message and code, and a
 * session id. The constructors chain. The two-argument form picks OK or FAILURE from the flag, and
 * the message form always marks the result unsuccessful with ERROR_WITH_USER_MESSAGE. Subclasses
 * assign the protected fields directly in their own constructors.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Result of an SL2 or password-reset call.
 */
public class SL2Response {
    protected boolean successful = false;
    protected Status status = Status.FAILURE;
    private String errorMessage = null;
    /**
     * Is -1 when no code was given; a null passed to a constructor is stored as is, so
     * getErrorCode may return null.
     */
    private Integer errorCode = -1;
    private String sessionId = null;

    public SL2Response() {
    }

    public SL2Response(boolean successful, Integer code) {
        this(successful, code, successful ? Status.OK : Status.FAILURE);
    }

    public SL2Response(boolean successful, Integer code, Status status) {
        this.successful = successful;
        this.errorCode = code;
        this.status = status;
    }

    public SL2Response(String errorMessage, Integer code) {
        this(false, code, Status.ERROR_WITH_USER_MESSAGE);
        this.errorMessage = errorMessage;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
