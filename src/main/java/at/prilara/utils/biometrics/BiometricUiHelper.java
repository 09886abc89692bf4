/*
 * Adapts BiometricPrompt's authentication events to a two-method Callback. A success passes the
 * AuthenticationResult through unchanged, and each terminal error code becomes a typed exception.
 * A rejected attempt is not reported, because the system prompt stays open for another try.
 */
package at.prilara.utils.biometrics;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import at.prilara.common.exception.detail.BiometricLockoutException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;

public class BiometricUiHelper extends BiometricPrompt.AuthenticationCallback {

    public final BiometricManager biometricManager;
    public final Callback callback;


    public BiometricUiHelper(BiometricManager biometricManager, BiometricUiHelper.Callback callback) {
        this.biometricManager = biometricManager;
        this.callback = callback;
    }


    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Two pairs share an outcome: NO_BIOMETRICS and NO_DEVICE_CREDENTIAL both become
        // NO_BIOMETRIC_ENROLLED, and both lockout codes become BiometricLockoutException. Every
        // other code, such as a system cancel, falls to the default branch.
        switch (errorCode) {
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                callback.onError(new UserCancellationException());
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                callback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
                callback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_ENROLLED));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                callback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_BIOMETRIC_HARDWARE));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                callback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.BIOMETRIC_HARDWARE_UNAVAILABLE));
                break;
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                callback.onError(new BiometricLockoutException());
                break;
            default:
                // The text has the form "Error message: <errString>, Error message id:
                // <errorCode>", so the original code is kept for diagnosis.
                callback.onError(new UnexpectedErrorException("Error message: " + errString +
                        ", Error message id: " + errorCode));
                break;

        }

    }//onAuthenticationError

    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

        callback.onAuthenticated(result);
    }

    /**
     * Events arrive on the executor the prompt was given. For setup failures the owner may also
     * call onError directly.
     */
    public interface Callback {
        void onAuthenticated(BiometricPrompt.AuthenticationResult result);

        void onError(Throwable throwable);
    }


}
