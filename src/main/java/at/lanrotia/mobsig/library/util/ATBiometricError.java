package at.lanrotia.mobsig.library.util;

/**
 * Why a biometric prompt ended without a signature.
 */
public enum ATBiometricError {
    CANCELED,
    NEGATIVE_BUTTON,
    USER_CANCELED,
    TIMEOUT,
    FAILED,
    KEY_INVALIDATED,
    OTHER_ERROR
}
