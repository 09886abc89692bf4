/*
 * Detail exception for a revoked VDA certificate, created with or without a cause.
 */
package at.prilara.common.exception.detail;

public class VdaCertificateRevokedException extends DetailException {

    public VdaCertificateRevokedException() {
        super();
    }

    public VdaCertificateRevokedException(Throwable t) {
        super(t);
    }
}
