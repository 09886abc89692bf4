/*
 * Shows a non-cancelable dialog that asks for a fingerprint through the platform
 * FingerprintManager and reports the result to a FingerprintCallback. The caller passes the
 * callback to the constructor, sets the texts, and calls init with a CryptoObject before the
 * dialog resumes; without a CryptoObject, onResume starts no authentication. Listening starts in
 * each onResume with a fresh CancellationSignal and stops in onPause. Authentication events update
 * the status icon and text. After a success animation ends, the CryptoObject is passed to
 * fingerprintSuccessful and the dialog is dismissed, while the cancel button calls
 * fingerprintCanceled and dismisses.
 */
package at.lanrotia.mobsig.library.fragments;

import android.animation.Animator;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.FingerprintCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment for displaying the fingerprint dialog.
 */
public class FingerprintSignatureDialog extends DialogFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintSignatureDialog.class);
    /**
     * Duration in milliseconds, used for both the error and the success animation.
     */
    public static final int ANIMATION_DURATION = 500;
    public static final String TAG = "FingerprintDialog";


    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    /**
     * These are assigned in onCreateView and used by the show methods. Authentication starts in
     * onResume, which comes after view creation, so the callbacks find them set.
     */
    protected ImageView statusImage;
    protected TextView statusText;

    private Context m_context;
    private FingerprintCallback m_callback;
    private String m_title;
    private String m_subtitle;
    private String m_description;
    private String m_negativeButtonText;

    /**
     * An instance built this way has no callback, so onCreate dismisses it.
     */
    public FingerprintSignatureDialog() {
        this(null, null);
    }

    public FingerprintSignatureDialog(Context context, FingerprintCallback callback) {

        this.m_context = context;
        this.m_callback = callback;

        // Title, description and button text default to empty strings, so an unconfigured dialog
        // shows blank texts.
        m_title = "";
        m_subtitle = null;
        m_description = "";
        m_negativeButtonText = "";
    }

    public void setTitle(String title) {
        this.m_title = title;
    }

    public void setSubtitle(String subtitle) {
        this.m_subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.m_negativeButtonText = negativeButtonText;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        super.onCreate(savedInstanceState);
        // Execution continues after this call, so the fingerprint manager below is still looked up
        // for a dialog that is being dismissed.
        if (m_callback == null) {
            dismissAllowingStateLoss();
        }

        // A retained instance keeps its callback and CryptoObject across activity recreation,
        // because the constructor arguments cannot be restored.
        setRetainInstance(true);
        // The application context replaces the constructor's context and outlives the activity.
        m_context = requireActivity().getApplicationContext();

        fingerprintManager = (FingerprintManager) m_context
                .getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    public void onResume() {
        LOGGER.debug("resume");
        super.onResume();
        // Start listening for a finger on the sensor; the signal is cancelled again in onPause().
        cancellationSignal = new CancellationSignal();

        if (cryptoObject != null) {
            try {
                // Flags 0 and a null handler deliver the callbacks on the main looper. If one of
                // the caught exceptions is thrown, the dialog stays open without listening and
                // shows the error.
                fingerprintManager.authenticate(
                        cryptoObject,
                        cancellationSignal,
                        0,
                        new AuthenticationCallback(),
                        null);
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                LOGGER.error("onResume authenticate throws exception ", e);
                showErrorText(e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        LOGGER.debug("pause");
        super.onPause();
        // Stop listening for fingerprint events.
        cancellationSignal.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.debug("onCreateView");

        View v = inflater.inflate(R.layout.fragment_fingerprint, container);
        statusImage = v.findViewById(R.id.imageViewFingerprintStatus);
        statusText = v.findViewById(R.id.textViewFingerprintStatus);
        Button cancelButton = v.findViewById(R.id.buttonFingerprintCancel);

        cancelButton.setText(m_negativeButtonText);

        TextView fingerprintDialogTitle = v.findViewById(R.id.fingerprintDialogTitle);
        fingerprintDialogTitle.setText(m_title);

        TextView fingerprintDialogDescription = v.findViewById(R.id.textViewFingerprintDescription);
        fingerprintDialogDescription.setText(m_description);

        // The same title is set both in the layout and on the dialog window.
        getDialog().setTitle(m_title);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.debug("onCancelPressed");
                // The callback is notified before dismissal. If dismissing throws, the error is
                // only logged and the callback has already run.
                m_callback.fingerprintCanceled();
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    LOGGER.error("FingerprintSignatureDialog:onCancelPressed dismiss throws exception (ignored) ", e);
                }
            }
        });

        // Back presses and outside touches do not close the dialog. It closes through the cancel
        // button, after a successful scan, or in onCreate when the callback is null.
        setCancelable(false);

        return v;
    }

    /**
     * Must be called before onResume, because that is where cryptoObject is read to start
     * authentication.
     */
    public void init(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    private class AuthenticationCallback extends FingerprintManager.AuthenticationCallback {
        // Overriding `onAuthenticationSucceeded` and `onAuthenticationFailed`
        // allows us to provide visual feedback to the user based on the scanned fingerprint.

        @Override
        public void onAuthenticationFailed() {
            // A finger was read but not recognized. The platform keeps listening, so the user can
            // try again.
            LOGGER.debug("AuthenticationCallback onAuthenticationFailed");
            super.onAuthenticationFailed();

            showErrorText(
                    getString(R.string.fingerprint_auth_failed));
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            LOGGER.debug("AuthenticationCallback onAuthenticationError " + errorCode);
            super.onAuthenticationError(errorCode, errString);

            showErrorText(errString);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            LOGGER.debug("AuthenticationCallback onAuthenticationHelp" + helpCode + " / " + helpString);
            super.onAuthenticationHelp(helpCode, helpString);

            showErrorText(helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LOGGER.debug("AuthenticationCallback onAuthenticationSucceeded");
            super.onAuthenticationSucceeded(result);


            showSuccessText();
        }
    }

    /**
     * rotationBy is relative, so each call turns the icon a further 90 degrees. After two errors
     * the icon sits at 180 degrees.
     */
    private void showErrorText(CharSequence errString) {
        LOGGER.debug("showErrorText " + errString);
        statusImage.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(errString);

        statusImage.animate()
                .rotationBy(90f)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .setDuration(ANIMATION_DURATION);
    }

    private void showSuccessText() {
        LOGGER.debug("showSuccessText");
        try {
            statusText.setText(getString(R.string.fingerprint_auth_success));
        } catch (Exception e) {
            LOGGER.error("showSuccessText unable to set status text/color");
        }
        statusImage.setImageResource(R.drawable.ic_fingerprint_done);

        // animate the success image
        statusImage.setRotation(60f);
        // rotation(0f) is absolute, so whatever angle earlier errors left (for example 270 after
        // three) is first replaced by 60 and then animated back to upright.
        statusImage.animate()
                .rotation(0f)
                .setInterpolator(new DecelerateInterpolator(1.4f))
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // signal success
                        m_callback.fingerprintSuccessful(cryptoObject);

                        // Dismissal follows the success callback. Any exception it throws is
                        // logged and ignored.
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            LOGGER.error("onAnimationEnd dismiss throws exception (ignored) ", e);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }
}
