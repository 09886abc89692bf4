/*
 * Detail exception for certificate failures, built from either a cause or a message.
 */
package at.prilara.common.exception.detail;

public class CertificateException extends DetailException {

    public CertificateException(Throwable t) {
        super(t);
    }

    public CertificateException(String msg) {
        super(msg);
    }
}
