/*
 * Callback receiving the QR status after a scanned code was sent.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.QRStatus;

public interface SendQrCodeTaskListener {
    void handleQrResponse(QRStatus status);
}
