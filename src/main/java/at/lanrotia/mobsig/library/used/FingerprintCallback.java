package at.lanrotia.mobsig.library.used;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Outcome of the fingerprint dialog: the authorised crypto object, or the user's cancel.
 */
public interface FingerprintCallback {
    void fingerprintSuccessful(FingerprintManager.CryptoObject cryptoObject);

    void fingerprintCanceled();
}
