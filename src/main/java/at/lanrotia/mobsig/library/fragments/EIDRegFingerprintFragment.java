/*
 * Completes eID registration by signing a challenge with "SecondFactorKey" from the Android
 * keystore, behind a biometric prompt, and submitting the result. The caller must set the public
 * sessionId and tanData before the view is built, because onCreateView reads the TAN data's SMS
 * text. A button press, or under the Oegv theme a call posted 100 ms after view creation, runs
 * eidRegFingerprintClick, which joins the reference value and nonce and hands them to sign. sign
 * stores their UTF-8 bytes in tbs and gives a prepared Signature to ATBiometricManager. On success
 * the manager calls back, finishSignature signs tbs, Base64-encodes the result and starts
 * SubmitSignatureTask, whose status either opens the eID status screen or passes 1 to handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.SubmitSignatureListener;
import at.lanrotia.mobsig.library.task.SubmitSignatureTask;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.BiometricFeature;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

/**
 * Fragment for finishing eID registration process
 * by signing with the SecondFactorKey
 */

public class EIDRegFingerprintFragment extends DefaultFragment implements ATBiometricManagerCallback, SubmitSignatureListener {

    /**
     * Public inputs set by whoever creates this fragment: sessionId goes to the submit task, and
     * tanData supplies the displayed SMS text, the signed values and the TAN.
     */
    public String sessionId;
    public TANData tanData;
    /**
     * Created anew in each onCreateView with this fragment as its callback, so its success and
     * error results come back to this instance.
     */
    private ATBiometricManager biometricManager;
    private ProgressBar progressBar = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegFingerprintFragment.class);

    private View rootView;

    /**
     * Bytes awaiting signature; written in sign before the prompt and read in finishSignature
     * after it succeeds, so both steps must run on the same instance.
     */
    private byte[] tbs;

    private Button buttonNext;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        biometricManager = new ATBiometricManager(context, this);


        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            title = getString(R.string.oegv_eid_finish_activation_title);

            rootView = inflater.inflate(R.layout.fragment_oegv_eid_reg_fingerprint, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            title = getString(R.string.lanrotia_eid_reg_title);

            rootView = inflater.inflate(R.layout.fragment_lanrotia_eid_reg_fingerprint, container, false);
        }

        // The spinner is optional in the layout and starts hidden; disableView and enableView
        // check for null before toggling it.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }


        biometricManager.init();

        if (ThemeUtil.isOegv(context)) {
            biometricManager.setTitle(getString(R.string.oegv_biometric_registaration_dialog_title));
            biometricManager.setDescription(getString(R.string.oegv_biometric_registaration_dialog_description));
        } else {
            biometricManager.setTitle(getString(R.string.biometric_registaration_dialog_title));
            biometricManager.setDescription(getString(R.string.biometric_registaration_dialog_description));
        }

        // The dialog's title, description and cancel text are all configured after init and before
        // any execute call.
        biometricManager.setNegativeButtonText(getString(R.string.button_cancel));

        buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eidRegFingerprintClick();
                }
            });
        }

        TextView textView = (TextView) rootView.findViewById(R.id.eid_message_name);
        if (textView != null) {
            // tanData must already be set here, since its SMS text is read without a null check.
            textView.setText(getString(R.string.eid_reg_fingerprint_text_1) + " " + tanData.getSmsText());
        }

        String text;

        textView = (TextView) rootView.findViewById(R.id.eid_message3);
        if (textView != null) {
            // The generic text is replaced by a biometric-specific one when the device reports
            // face unlock, fingerprint or iris; any other feature value keeps the generic text.
            if (ThemeUtil.isOegv(context)) {
                text = getString(R.string.eid_reg_fingerprint_text);
                BiometricFeature bioFeat = ATBiometricManager.getBiometricFeature(context);

                if (BiometricFeature.FACE_UNLOCK == bioFeat) text = getString(R.string.eid_reg_fingerprint_text_faceunlock);
                else if (BiometricFeature.FINGERPRINT == bioFeat) text = getString(R.string.eid_reg_fingerprint_text_fingerprint);
                else if (BiometricFeature.IRIS_SCAN == bioFeat) text = getString(R.string.eid_reg_fingerprint_text_irisscan);

                textView.setText(text);
            } else {
                text = getString(R.string.lanrotia_eid_reg_fingerprint_text);
                BiometricFeature bioFeat = ATBiometricManager.getBiometricFeature(context);

                if (BiometricFeature.FACE_UNLOCK == bioFeat) text = getString(R.string.lanrotia_eid_reg_fingerprint_text_faceunlock);
                else if (BiometricFeature.FINGERPRINT == bioFeat) text = getString(R.string.lanrotia_eid_reg_fingerprint_text_fingerprint);
                else if (BiometricFeature.IRIS_SCAN == bioFeat) text = getString(R.string.lanrotia_eid_reg_fingerprint_text_irisscan);

                textView.setText(text);
            }
        }

        // Under Oegv the biometric prompt starts on its own, posted to the main looper with a 100
        // ms delay so it runs after onCreateView has returned the view.
        if (ThemeUtil.isOegv(context)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    eidRegFingerprintClick();
                }
            }, 100);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Missing TAN data is reported as code 1 without touching the keystore. The signed string is
     * the reference value followed by the nonce, so "R1" and "N9" give "R1N9".
     */
    public void eidRegFingerprintClick() {
        if (tanData == null) {
            fragmentActivity.handleError(1);
            return;
        }
        sign(tanData.getReferenceValue() + tanData.getNonceToSign());
    }

    private void disableView() {
        ViewUtils.disable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void enableView() {
        ViewUtils.enable(buttonNext);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void sign(String signatureString) {

        // The button and spinner are disabled first. Failure paths that stay on this screen
        // re-enable them; those that pass control to handleError, a false execute or an
        // invalidated key under Oegv, leave them disabled.
        disableView();

        try {
            tbs = signatureString.getBytes("UTF-8");

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before keys can be read; it takes no
            // input stream, and the key is fetched with no password.
            ks.load(null);
            PrivateKey secondFactorKey = (PrivateKey) ks.getKey("SecondFactorKey", null);

            Signature sig = CsrUtil.prepareSignature(secondFactorKey);

            // A false return means the prompt could not be started; otherwise the outcome arrives
            // later through onATBiometricManagerSucceeded or onATBiometricManagerError.
            if (!biometricManager.execute(sig)) {
                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(1);
            }

        } catch (KeyPermanentlyInvalidatedException ex) {
            // The keystore throws this when the key can no longer be used. Under Oegv the activity
            // gets code 8; otherwise the user sees an error and the button is re-enabled.
            if (ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(8);
            } else {
                LOGGER.error("KeyPermanentlyInvalidatedException", ex);
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated));
                enableView();
            }
        } catch (Exception ex) {
            LOGGER.error("Exception", ex);
            enableView();
        }
    }

    @Override
    public void onATBiometricManagerSucceeded(Signature signature) {
        LOGGER.debug("onATBiometricManagerSucceeded");
        finishSignature(signature);
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError atBiometricError, String errorMessage) {
        // Every error case re-enables the view so the user can retry; only the default case, and
        // only outside Oegv, also shows the manager's error message.
        switch (atBiometricError) {
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                enableView();
                break;
            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                enableView();
                break;
            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                enableView();
                break;
            case KEY_INVALIDATED:
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                enableView();
                break;
            default:
                LOGGER.debug("onATBiometricManagerError: (" + atBiometricError + ") " + errorMessage);

                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displayBiometricErrorOther(fragmentActivity, errorMessage);
                }
                enableView();
                break;
        }
    }

    private void finishSignature(Signature signature) {

        String signatureBase64;

        // The view is disabled again because this runs from the callback after the prompt. It
        // stays disabled until the submit result replaces the fragment or handleError takes over.
        disableView();

        try {
            // The Signature returned by the biometric manager receives tbs only now, after
            // successful authentication, and sign() produces the raw bytes that are then
            // Base64-encoded.
            signature.update(tbs);
            LOGGER.debug("sign");
            signatureBase64 = Base64.toBase64String(signature.sign());

            // Server and API key come from the activity here, while the QR fragment reads them
            // from preferences.
            SubmitSignatureTask task = new SubmitSignatureTask(
                    fragmentActivity.server, fragmentActivity.getApiKey(), context, this,
                    tanData.getTan(), signatureBase64, sessionId);
            task.execute();
        } catch (Exception ex) {
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            fragmentActivity.handleError(1);
        }
    }

    @Override
    public void submitSignatureFinished(Status status) {
        // Any status other than OK is reported as code 1.
        if (status == Status.OK) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else {
            fragmentActivity.handleError(1);
        }
    }

}
