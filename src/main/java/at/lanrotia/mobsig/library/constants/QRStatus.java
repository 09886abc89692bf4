package at.lanrotia.mobsig.library.constants;

/**
 * Outcome of sending a scanned QR code.
 */
public enum QRStatus {
    OK,
    FAILURE,
    NETWORK_ERROR,
    WRONG_QR_CODE
}
