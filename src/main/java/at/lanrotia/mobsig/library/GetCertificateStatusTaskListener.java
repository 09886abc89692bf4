/*
 * Callback that hands over a certificate status as a plain int.
 */
package at.lanrotia.mobsig.library;

public interface GetCertificateStatusTaskListener {
    void certStatusReceived(int status);
}
