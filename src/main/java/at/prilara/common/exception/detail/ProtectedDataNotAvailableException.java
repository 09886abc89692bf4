/*
 * Detail exception for protected data that is not available, created with or without a cause.
 */
package at.prilara.common.exception.detail;

public class ProtectedDataNotAvailableException extends DetailException {
    public ProtectedDataNotAvailableException() {
        super();
    }

    public ProtectedDataNotAvailableException(Throwable t) {
        super(t);
    }
}
