package at.prilara.utils.biometrics;

import java.security.Signature;

/**
 * Result of a biometric prompt: the signature it unlocked (null when none was handed in), or the
 * error.
 */
public interface BiometricCompatCallback {
    void onAuthenticated(Signature signature);

    void onError(Throwable t);
}
