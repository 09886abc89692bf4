/*
 * Detail exception for an expired VDA certificate, created with or without a cause.
 */
package at.prilara.common.exception.detail;

public class VdaCertificateExpiredException extends DetailException {

    public VdaCertificateExpiredException() {
        super();
    }

    public VdaCertificateExpiredException(Throwable t) {
        super(t);
    }
}
