package at.lanrotia.mobsig.library.util;

/**
 * Outcome of the test mode's QR code input.
 */
public interface TestModeQRInputCallback {
    void onTestModeQRSucceeded(String qrCodeContent);

    void onTestModeQRError();
}
