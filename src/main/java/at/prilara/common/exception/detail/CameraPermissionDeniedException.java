/*
 * Detail exception for a denied camera permission.
 */
package at.prilara.common.exception.detail;

public class CameraPermissionDeniedException extends DetailException {
    public CameraPermissionDeniedException() {
        super();
    }

    public CameraPermissionDeniedException(Throwable t) {
        // Drops a cause of the same type, so wrapping one of these yields a fresh exception with
        // no cause and a null message.
        super(t instanceof CameraPermissionDeniedException ? null : t);
    }

}
