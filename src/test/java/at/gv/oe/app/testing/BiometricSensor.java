package at.gv.oe.app.testing;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The system's biometric prompt as Robolectric's shadow has it, but a confirmed prompt hands back
 * the CryptoObject it was opened with (the shadow's result carries none), as the device does: the
 * user confirms with an enrolled finger through confirm().
 */
@Implements(BiometricPrompt.class)
public class BiometricSensor extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        synchronized (BiometricSensor.class) {
            BiometricSensor.crypto = crypto;
            BiometricSensor.executor = executor;
            BiometricSensor.callback = callback;
        }
        super.authenticate(crypto, cancel, executor, callback);
    }

    /** Waits for an open prompt and confirms it. */
    public static void confirm() throws Exception {
        Web.await(() -> { synchronized (BiometricSensor.class) { return callback != null; } }, 30_000);
        synchronized (BiometricSensor.class) {
            BiometricPrompt.AuthenticationCallback confirmed = callback;
            BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto,
                    BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
            executor.execute(() -> confirmed.onAuthenticationSucceeded(result));
            callback = null;
        }
    }

    @Resetter
    public static void clear() {
        synchronized (BiometricSensor.class) {
            crypto = null;
            executor = null;
            callback = null;
        }
    }
}
