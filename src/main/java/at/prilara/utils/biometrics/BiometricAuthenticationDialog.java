/*
 * Lets the user unlock a Signature with the platform biometric prompt or the older fingerprint
 * dialog, whichever the device offers, and reports the result through a BiometricCompatCallback.
 * The constructor only stores its arguments; nothing happens until launchSupportedDialog runs. On
 * Android Q or later with a BiometricManager it builds and shows a BiometricPrompt. If not, but a
 * FingerprintManager exists, it hands a FingerprintAuthenticationDialogFragment to the
 * FragmentShowDelegate. Otherwise it reports missing hardware. On the prompt path,
 * BiometricUiHelper turns system events into its Callback, and the anonymous Callback here
 * forwards them to the caller on a new thread.
 */
package at.prilara.utils.biometrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.oegvat.R;
import at.prilara.utils.FragmentShowDelegate;

import java.security.Signature;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that handles biometric or fingerprint authentication, depending on what the device supports.
 * Usage:
 * BiometricAuthenticationDialog uiDialog = new BiometricAuthenticationDialog(title, extendedTitle, description, signature, callback, context, fragmentShowDelegate)
 * uiDialog.launchSupportedDialog();
 *
 */
public class BiometricAuthenticationDialog {

    public static final Logger logger = LoggerFactory.getLogger(BiometricAuthenticationDialog.class);
    /**
     * Shared by every instance. The prompt's authentication events and its negative button run on
     * this single background thread, so they never run on the main thread, and events from
     * separate dialogs run one after another.
     */
    private static final ExecutorService PROMPT_EXECUTOR = Executors.newSingleThreadExecutor();
    public final CharSequence title;
    public final CharSequence extendedTitle;
    public final CharSequence description;
    public final Signature signature;
    public final BiometricCompatCallback callback;
    public final Context context;
    public final FragmentShowDelegate fragmentShowDelegate;

    public BiometricAuthenticationDialog(
            CharSequence title, CharSequence extendedTitle,
            CharSequence description,
            Signature signature, BiometricCompatCallback callback,
            Context context, FragmentShowDelegate fragmentShowDelegate) {
        this.title = title;
        this.extendedTitle = extendedTitle;
        this.description = description;
        this.signature = signature;
        this.callback = callback;
        this.context = context;
        this.fragmentShowDelegate = fragmentShowDelegate;
    }

    /**
     * Shows the system prompt for the given crypto object. It uses Android Q APIs, which is why
     * launchSupportedDialog calls it only there. When authentication is not possible it reports an
     * InsufficientCapabilitiesException and shows nothing.
     */
    public final void showBiometricPrompt(BiometricPrompt.CryptoObject cryptoObj) {


        final PackageManager packageManager = context.getPackageManager();
        BiometricUiHelper.Callback uiCallback = new BiometricUiHelper.Callback() {
            @Override
            public void onAuthenticated(BiometricPrompt.AuthenticationResult result) {
                // Each event goes to the caller on a new thread. The caller's callback therefore
                // never blocks the prompt executor, and it never runs on the thread that called
                // showBiometricPrompt, even for the setup error reported synchronously below.
                new Thread(() -> {
                    notifySucceeded(result);
                }).start();
            }

            @Override
            public void onError(Throwable throwable) {
                new Thread(() -> {
                    notifyError(throwable);
                }).start();
            }

            private void notifySucceeded(BiometricPrompt.AuthenticationResult result) {
                // The Signature comes back out of the result's crypto object, which is the one
                // passed to authenticate, and it can now be used for signing.
                callback.onAuthenticated(result.getCryptoObject().getSignature());
            }


            private void notifyError(Throwable throwable) {
                callback.onError(throwable);
            }
        };

        // Face or iris support, including a vendor iris flag, chooses the extended title. It also
        // decides which reason is reported when authentication is unavailable.
        boolean supportsExtendedBioAuth = packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                packageManager.hasSystemFeature("com.samsung.android.camera.iris")//Samsung's iris feature flag
                ;

        BiometricManager biometricManager =
                context.getSystemService(BiometricManager.class);
        ExecutorService executor = PROMPT_EXECUTOR;
        CancellationSignal cancellationSignal = new CancellationSignal();


        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
        BiometricUiHelper biometricUiHelper = new BiometricUiHelper(biometricManager, uiCallback);
        BiometricPrompt biometricPrompt = null;

        // For example, a device with a face sensor and nothing enrolled reports
        // BIOMETRIC_HARDWARE_UNAVAILABLE. A fingerprint-only device in the same state reports
        // NO_FINGERPRINT_ENROLLED.
        if (biometricManager == null || (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS)) {
            uiCallback.onError(new InsufficientCapabilitiesException(supportsExtendedBioAuth
                    ? InsufficientCapabilitiesException.Reason.BIOMETRIC_HARDWARE_UNAVAILABLE
                    : InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED));
            return;
        }
        if (supportsExtendedBioAuth) {
            logger.info("Device supports extended biometrics");
            builder.setTitle(extendedTitle);
        } else {
            builder.setTitle(title);
        }

        // Requires an explicit confirm tap after a passive modality such as face recognition, not
        // just a successful match.
        builder.setConfirmationRequired(true);

        if (description != null && description.length() > 0)
            builder.setDescription(description);

        // setAllowedAuthenticators exists only from Android R. On Q the prompt keeps the
        // platform's default authenticator set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logger.info("Setting allowed authenticators to BIOMETRIC_STRONG");
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }

        // Pressing the cancel button reports a UserCancellationException, on the same executor and
        // through the same callback as prompt errors.
        builder.setNegativeButton(context.getString(R.string.fingerprint_cancel), executor,
                (dialog, which) -> uiCallback.onError(new UserCancellationException()));

        biometricPrompt = builder.build();


        biometricPrompt.authenticate(cryptoObj, cancellationSignal, executor, biometricUiHelper);


    }

    public void launchSupportedDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.getSystemService(BiometricManager.class) != null) {
            logger.info("launchSupportedDialog: Showing biometric UI");
            showBiometricPrompt(new BiometricPrompt.CryptoObject(signature));
        } else if (context.getSystemService(FingerprintManager.class) != null) {
            logger.info("launchSupportedDialog: Showing fingerprint UI");
            FingerprintManager.CryptoObject fpCryptoObj = new FingerprintManager.CryptoObject(signature);
            FingerprintAuthenticationDialogFragment fragment = FingerprintAuthenticationDialogFragment.newInstance(title, description, fpCryptoObj, callback);
            fragmentShowDelegate.showFragment(fragment, "fingerprintFragment", false);
        } else {
            //we're fucked
            logger.warn("launchSupportedDialog: Error, can't get systemServices");
            // Unlike the other paths, this error reaches the caller synchronously, on the thread
            // that called launchSupportedDialog.
            callback.onError(new at.prilara.common.exception.detail.InsufficientCapabilitiesException(at.prilara.common.exception.detail.InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_HARDWARE));
        }

    }

}
