/*
 * Detail exception for QR code failures, built only from a cause.
 */
package at.prilara.common.exception.detail;

public class QrCodeException extends DetailException {
    public QrCodeException(Throwable t) {
        super(t);
    }
}
