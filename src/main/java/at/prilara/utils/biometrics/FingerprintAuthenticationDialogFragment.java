/*
 * A retained DialogFragment for devices without BiometricPrompt that shows a bottom-aligned
 * fingerprint dialog and drives a FingerprintUiHelper through the fragment lifecycle. newInstance
 * stores the title, description, crypto object and a callback wrapper in public fields, not in
 * arguments, so onCreate retains the instance to keep them across configuration changes.
 * onCreateView builds the helper, and every later lifecycle method uses it. onStart checks
 * availability, onResume starts listening, and onPause and onDismiss stop it. Results reach the
 * BiometricCompatCallback on new threads.
 */
package at.prilara.utils.biometrics;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.oegvat.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, and it will give the
 * result to the caller if it successfully authenticates the user.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public static final Logger logger = LoggerFactory.getLogger(FingerprintAuthenticationDialogFragment.class);

    /**
     * Create a new instance of FingerprintAuthenticationDialogFragment. Shows the UI and handles authentication.
     */
    public static FingerprintAuthenticationDialogFragment newInstance(CharSequence title, CharSequence description, FingerprintManager.CryptoObject cryptoObject, BiometricCompatCallback callback) {
        final FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
        fragment.title = title;
        fragment.description = description;
        fragment.cryptoObject = cryptoObject;
        // Not cancelable, so back or an outside tap cannot close it. Only the cancel button, a
        // success, or failing the onStart check dismisses it.
        fragment.setCancelable(false);
        final FingerprintUiHelper.Callback uiHelperCallback = new FingerprintUiHelper.Callback() {

            @Override
            public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
                try {
                    // The dialog is dismissed first, on the helper's main-thread handler. An
                    // exception during dismissal is swallowed so that the result is still
                    // delivered.
                    fragment.dismissAllowingStateLoss();
                } catch (Exception e) {
                    // Ignore
                    logger.debug("Ignore exception on dismissAllowingStateLoss()", e);
                }
                new Thread(() -> {
                    callback.onAuthenticated(result.getCryptoObject().getSignature());
                }).start();
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors do not dismiss the dialog here. The paths that raise them, the cancel
                // button and the onStart check, dismiss it on their own.
                new Thread(() -> {
                    callback.onError(throwable);
                }).start();
            }
        };

        fragment.uiHelperCallback = uiHelperCallback;
        return fragment;
    }

    public CharSequence title;
    public CharSequence description;
    public FingerprintManager.CryptoObject cryptoObject;
    public FingerprintUiHelper.Callback uiHelperCallback;
    public FingerprintUiHelper uiHelper;

    /**
     * cancelAuthentication stops the sensor and, unless a cancel or success was already seen,
     * queues a UserCancellationException 100 ms later. Dismissing then triggers onDismiss, which
     * calls stopListening again without effect because that method null-checks.
     */
    private void onCancelButtonClicked(View v) {
        uiHelper.cancelAuthentication();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // Ignore
            logger.debug("Ignore exception on dismissAllowingStateLoss()", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, with its fields and helper, across configuration changes, since they
        // are never saved to a Bundle.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    /**
     * This runs before onStart, so uiHelper is set by the time onStart, onResume, onPause and
     * onDismiss use it. The title view is made multi-line so long titles wrap rather than being
     * cut off.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle stage) {
        final Dialog dialog = getDialog();
        dialog.setTitle(title);

        TextView tv = dialog.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setSingleLine(false);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // align bottom of screen
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }

        final View v = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        Button mCancelButton = v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this::onCancelButtonClicked);


        // An empty or null description leaves whatever text the layout defines.
        if (description != null && description.length() > 0) {
            TextView mDescriptionTextView = v.findViewById(R.id.fingerprint_description);
            mDescriptionTextView.setText(description);
        }

        // May be null on devices without the service. The helper then reports fingerprint as
        // unavailable.
        FingerprintManager fpm = getActivity().getSystemService(FingerprintManager.class);

        uiHelper = new FingerprintUiHelper(
                fpm,
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status),
                uiHelperCallback);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        uiHelper.stopListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new session with the same crypto object, so leaving the screen and
        // returning restarts authentication.
        uiHelper.startListening(cryptoObject);
    }

    // Report an error and close the dialog if fingerprint
    // authentication is not available
    @Override
    public void onStart() {
        super.onStart();
        // Missing hardware and missing enrollment both report NO_FINGERPRINT_ENROLLED.
        if (!uiHelper.isFingerprintAvailable()) {
            uiHelperCallback.onError(new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED));
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                // Ignore
                logger.debug("Ignore exception on dismissAllowingStateLoss()", e);
            }
        }
    }
}
