package at.lanrotia.mobsig.library.qr;

/**
 * Receives what the QR view scanned, or why the camera failed.
 */
public interface QrViewFinderAndPreviewListener {
    void onQrViewResult(String qrData);

    void onQrViewException(Exception exception);

    void onQrViewRuntimeException(RuntimeException exception);
}
