package at.lanrotia.mobsig.library.util;

/**
 * Biometric sensor kind a device offers.
 */
public enum BiometricFeature {
    FINGERPRINT,
    FACE_UNLOCK,
    IRIS_SCAN,
    UNKNOWN
}
