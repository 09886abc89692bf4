/*
 * Chooses one of three ways of asking the user to approve a signature: an androidx
 * BiometricPrompt, a FingerprintSignatureDialog, or a plain yes/no dialog in test mode. It reports
 * the outcome through ATBiometricManagerCallback. The constructor fixes the mode: the test-mode
 * preference wins, and otherwise checkCapabilities picks it on Android M and later. Callers set
 * the texts, call init to build the prompt or dialog for that mode, then call execute with a
 * Signature. The unlocked Signature or an ATBiometricError arrives later through the callback, and
 * the context must be a FragmentActivity for the prompt and fingerprint modes.
 */
package at.lanrotia.mobsig.library.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.fragments.FingerprintSignatureDialog;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import java.security.KeyStoreException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATBiometricManager implements FingerprintCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(ATBiometricManager.class);

    private Context m_context;
    /**
     * This is only a default, since the constructor always sets the mode.
     */
    private BiometricPromtType m_type = BiometricPromtType.biometric;

    /**
     * Stays null until init runs in fingerprint mode; execute in that mode relies on it being set.
     */
    private FingerprintSignatureDialog m_fingerprintDialog;
    private ATBiometricManagerCallback m_callback;

    // biometricprompt specific
    private BiometricPrompt m_biometricPrompt;
    /**
     * The texts are read only when execute runs, so the setters may also be called after init.
     */
    private String m_title;
    private String m_subtitle;
    private String m_description;
    private String m_negativeButtonText;

    public ATBiometricManager(Context context, ATBiometricManagerCallback listener) {
        m_context = context;
        m_callback = listener;

        m_biometricPrompt = null;

        m_title = "Unterschreiben und abschicken";
        m_subtitle = null;
        m_description = "";
        m_negativeButtonText = "";
        m_fingerprintDialog = null;

        // The test-mode preference is checked first and overrides hardware detection; below
        // Android M no detection runs and prompt mode is used.
        if (PreferenceData.getTestMode(m_context)) {
            m_type = BiometricPromtType.testmode;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCapabilities();
        } else {
            m_type = BiometricPromtType.biometric;
        }
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setSubTitle(String subTitle) {
        m_subtitle = subTitle;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        m_negativeButtonText = negativeButtonText;
    }

    /**
     * Checks features in a fixed order and returns the first match, so a device with both face and
     * fingerprint hardware reports FACE_UNLOCK; any exception yields UNKNOWN.
     */
    @TargetApi(29)
    public static BiometricFeature getBiometricFeature(Context context) {
        try {
            final PackageManager manager = context.getPackageManager();

            if (manager.hasSystemFeature(PackageManager.FEATURE_IRIS) || manager.hasSystemFeature("com.samsung.android.camera.iris")) {
                return BiometricFeature.IRIS_SCAN;
            }

            if (manager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                return BiometricFeature.FACE_UNLOCK;
            }

            if (manager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return BiometricFeature.FINGERPRINT;
            }
        } catch (Exception ex) {
            LOGGER.debug("getBiometricFeature exception", ex);
        }
        return BiometricFeature.UNKNOWN;
    }

    /**
     * Prompt mode is chosen when, on Android Q or later, the BiometricManager service exists and
     * the device has iris or face hardware. Otherwise the fingerprint dialog is used if
     * FingerprintManager is available, and prompt mode is the fallback when neither is found.
     */
    public void checkCapabilities() {
        final PackageManager manager = m_context.getPackageManager();

        boolean biometricHW = false;
        boolean fingerprintHW = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricHW = m_context.getSystemService(android.hardware.biometrics.BiometricManager.class) != null;
            biometricHW &= manager.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                    manager.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                    manager.hasSystemFeature("com.samsung.android.camera.iris");
        }

        if (!biometricHW) {
            fingerprintHW = m_context.getSystemService(FingerprintManager.class) != null;
        }

        if (biometricHW) {
            m_type = BiometricPromtType.biometric;
        } else if (fingerprintHW) {
            m_type = BiometricPromtType.fingerprint;
        } else {
            m_type = BiometricPromtType.biometric;
        }
    }

    /**
     * Must run after the constructor and before execute, because execute uses the prompt or dialog
     * built here without null checks.
     */
    public void init() {
        if (BiometricPromtType.biometric == m_type) {
            m_biometricPrompt = createBiometricPrompt();
        } else if (BiometricPromtType.testmode == m_type) {
            /* nothing to init */
        } else {
            m_fingerprintDialog = new FingerprintSignatureDialog(m_context, this);
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Authentication callbacks are delivered on the main thread through this executor.
        final Executor executor = ContextCompat.getMainExecutor(m_context);

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if (null == m_callback) {
                    return; // nothing to report to
                }

                // Codes not listed below are logged and reported as OTHER_ERROR together with the
                // platform's message.
                switch (errorCode) {
                    //BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT
                    case 3:
                        m_callback.onATBiometricManagerError(ATBiometricError.TIMEOUT, errString.toString());
                        break;
                    //BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    case 5:
                        m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, errString.toString());
                        break;
                    // BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    case 10:
                        m_callback.onATBiometricManagerError(ATBiometricError.USER_CANCELED, errString.toString());
                        break;
                    // BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
                    case 13:
                        // the user hit the negative button of the prompt
                        m_callback.onATBiometricManagerError(ATBiometricError.NEGATIVE_BUTTON, errString.toString());
                        break;
                    default:
                        LOGGER.debug("BiometricPrompt.onAuthenticationError: (" + errorCode + ") " + errString);
                        m_callback.onATBiometricManagerError(ATBiometricError.OTHER_ERROR, errString.toString());
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                // BiometricPrompt calls this for each rejected attempt while the prompt stays
                // open, so FAILED may arrive several times before a final success or error.
                if (null != m_callback) {
                    m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "onAuthenticationFailed");
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LOGGER.debug("BiometricPrompt.onAuthenticationSucceeded");
                if (null != m_callback) {
                    // getCryptoObject is non-null here because executeBiometricPrompt always
                    // authenticates with a CryptoObject; the returned Signature is the one now
                    // authorised for signing.
                    m_callback.onATBiometricManagerSucceeded(result.getCryptoObject().getSignature());
                }
            }
        };

        // The cast requires m_context to be a FragmentActivity; otherwise init throws
        // ClassCastException.
        return new BiometricPrompt((FragmentActivity) m_context, executor, callback);
    }

    /**
     * Returns true when a prompt or dialog was started, not when signing succeeded. False means
     * nothing was shown: the prompt could not start, the test-mode signature was null, or a
     * FingerprintDialog fragment was already attached, and that last case also reports FAILED.
     */
    public boolean execute(Signature signature) {
        if (BiometricPromtType.biometric == m_type) {
            return executeBiometricPrompt(signature);
        } else if (BiometricPromtType.testmode == m_type) {
            return showTestModeSignDialog(signature);
        } else {
            FragmentActivity activity = (FragmentActivity) m_context;
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog");
            // The tag lookup stops a second fingerprint dialog from being shown while one is
            // already in the fragment manager.
            if (null == prev) {
                m_fingerprintDialog.init(new FingerprintManager.CryptoObject(signature));

                m_fingerprintDialog.setTitle(m_title);
                // The subtitle is set only when it has at least two characters, so a one-character
                // subtitle such as "x" is dropped here, while the prompt path would show it.
                if (m_subtitle != null && !m_subtitle.isEmpty() && m_subtitle.length() > 1) {
                    m_fingerprintDialog.setSubtitle(m_subtitle);
                }
                m_fingerprintDialog.setDescription(m_description);
                m_fingerprintDialog.setNegativeButtonText(m_negativeButtonText);
                m_fingerprintDialog.show(activity.getSupportFragmentManager(), "FingerprintDialog");
            } else {
                LOGGER.error("Fragment not found");
                if (m_callback != null) {
                    m_callback.onATBiometricManagerError(ATBiometricError.FAILED, "fragment not found, failed");
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public void fingerprintSuccessful(FingerprintManager.CryptoObject cryptoObject) {
        LOGGER.debug("fingerprintSuccessful called");
        // The callback runs inside this try, so an exception thrown from its success handler is
        // also turned into an error callback, arriving after the success call.
        try {
            Signature sig = cryptoObject.getSignature();
            if (m_callback != null) {
                m_callback.onATBiometricManagerSucceeded(sig);
            }
        } catch (Exception ex) {
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            ATBiometricError errType = ATBiometricError.FAILED;
            // Example: a SignatureException whose cause is a KeyStoreException maps to
            // KEY_INVALIDATED, while any other exception stays FAILED.
            if (isKeyInvalidated(ex)) {
                LOGGER.error("fingerprintSuccessful throws KeyStoreException: ", ex);
                errType = ATBiometricError.KEY_INVALIDATED;
            }
            if (m_callback != null) {
                m_callback.onATBiometricManagerError(errType, "failed to extract siganture object");
            }
        }
    }

    boolean isKeyInvalidated(Exception ex) {
        // An invalidated key surfaces as a SignatureException, either caused by a KeyStoreException
        // or thrown from inside android.security.keystore.
        if (ex instanceof SignatureException) {
            LOGGER.debug("isKeyInvalidated has SignatureException");
            if (ex.getCause() != null && ex.getCause() instanceof KeyStoreException) {
                LOGGER.debug("isKeyInvalidated has KeyStoreException as cause, assume KEY_INVALIDATED");
                return true;
            }
            // Index 0 is the frame that threw, so this matches only exceptions raised directly
            // inside android.security.keystore classes.
            StackTraceElement[] elems = ex.getStackTrace();
            if (elems != null && elems.length > 0) {
                if (elems[0].toString().contains("android.security.keystore")) {
                    LOGGER.debug("StackTraceElement[0] contains android.security.keystore, assume KEY_INVALIDATED");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void fingerprintCanceled() {
        LOGGER.debug("fingerprintCanceled called");
        if (m_callback != null) {
            m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
        }
    }

    /**
     * Selects which of execute's three paths runs; it is set in the constructor and by
     * checkCapabilities.
     */
    private enum BiometricPromtType {
        biometric,
        fingerprint,
        testmode;
    }

    private boolean executeBiometricPrompt(Signature signature) {
        try {
            final BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(signature);
            // Exceptions from building the prompt info or starting authentication are logged and
            // become a false return rather than a callback.
            m_biometricPrompt.authenticate(createPromptInfo(), cryptoObject);
            return true;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ex) {
            LOGGER.error("executeBiometricPrompt exception", ex);
        }

        return false;
    }

    @TargetApi(29)
    private BiometricPrompt.PromptInfo createPromptInfo() {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(m_title);
        if (m_subtitle != null) {
            builder.setSubtitle(m_subtitle);
        }
        builder.setDescription(m_description);
        // Without required confirmation, a passive modality such as face can complete as soon as
        // it matches, with no extra tap.
        builder.setConfirmationRequired(false);
        builder.setDeviceCredentialAllowed(false);
        // When device credentials are not allowed, build() rejects an empty title or negative
        // button text with IllegalArgumentException, which executeBiometricPrompt catches and
        // turns into false; the constructor's default negative text is empty.
        builder.setNegativeButtonText(m_negativeButtonText);

        return builder.build();
    }

    private boolean showTestModeSignDialog(final Signature signature) {
        // Without a signature there is nothing to hand to onATBiometricManagerSucceeded, so no
        // dialog is shown and false is returned.
        if (null == signature) {
            LOGGER.debug("showTestModeSignDialog signature is null");
            return false;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(m_context, ThemeUtil.getDialogResId(m_context));
        builder.setTitle(m_title);
        builder.setMessage(m_description);

        // YES passes the signature straight to the success callback with no biometric check; this
        // label is fixed, while the negative label comes from setNegativeButtonText.
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (null != m_callback) {
                    m_callback.onATBiometricManagerSucceeded(signature);
                }

                try {
                    // Dismiss failures are logged and ignored because the result has already been
                    // reported.
                    dialog.dismiss();
                } catch (Exception ex) {
                    LOGGER.error("onATBiometricManagerSucceeded dismiss throws exception (ignored) ", ex);
                }
            }
        });

        builder.setNegativeButton(m_negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (null != m_callback) {
                    // Declining in test mode reports CANCELED, the same as fingerprintCanceled.
                    m_callback.onATBiometricManagerError(ATBiometricError.CANCELED, "canceled");
                }

                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    LOGGER.error("onATBiometricManagerError dismiss throws exception (ignored) ", ex);
                }
            }
        });

        builder.create();
        builder.show();

        return true;
    }
}
