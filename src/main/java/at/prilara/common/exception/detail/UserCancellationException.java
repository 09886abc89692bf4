/*
 * Detail exception for a user cancelling an operation.
 */
package at.prilara.common.exception.detail;

public class UserCancellationException extends DetailException {

    public UserCancellationException() {
        super();
    }

    public UserCancellationException(Throwable t) {
        // A cause of the same type is dropped, so rewrapping a cancellation does not nest it.
        super(t instanceof UserCancellationException ? null : t);
    }

}
