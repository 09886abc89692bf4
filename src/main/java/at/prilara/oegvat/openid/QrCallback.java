package at.prilara.oegvat.openid;

/**
 * Receives the content of a scanned QR code, or the reason why there is none.
 */
public interface QrCallback {
    void resumeQrAuth(String qrContent);

    void error(Throwable t);
}
