package at.lanrotia.mobsig.library.util;

import java.security.Signature;

/**
 * Receives the outcome of a biometric prompt: the unlocked Signature, or an error.
 */
public interface ATBiometricManagerCallback {
    void onATBiometricManagerSucceeded(Signature signature);

    void onATBiometricManagerError(ATBiometricError error, String message);
}
