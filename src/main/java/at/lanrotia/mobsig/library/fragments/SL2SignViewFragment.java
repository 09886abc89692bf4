/*
 * Shows a received SL2 signing request and signs it with the device's second-factor key after the
 * user confirms with biometrics. setCommand must be called before the view is built. onCreateView
 * parses the command's TAN data to fill the server and document-count labels, wires the buttons,
 * and sets up the biometric prompt only when the key exists. sign builds the payload from the
 * command's reference value and nonce, prepares a Signature from the AndroidKeyStore key and
 * passes it to the biometric manager. On success, finishSignature signs the stored bytes and moves
 * on to SL2SubmitSignatureFragment. Errors and cancellations re-enable the buttons so the user can
 * try again.
 */
package at.lanrotia.mobsig.library.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.constants.ButtonLabel;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.ATBiometricError;
import at.lanrotia.mobsig.library.util.ATBiometricManager;
import at.lanrotia.mobsig.library.util.ATBiometricManagerCallback;
import at.lanrotia.mobsig.library.util.CsrUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SL2SignViewFragment extends DefaultFragment implements ATBiometricManagerCallback, ConfirmCallbackInterface {

    private final static Logger LOGGER = LoggerFactory.getLogger(SL2SignViewFragment.class);
    /**
     * Dialog ids passed to NotifyUser.notifyError and handed back to confirm, so the callback can
     * tell which dialog was closed.
     */
    private static int ID_KEY_INVALIDATED = 1;
    private static int ID_NOT_ACTIVATED = 2;

    private View rootView;


    /**
     * Set by the creator and passed on to SL2SubmitSignatureFragment together with the signature.
     */
    public String SessionId = null;

    /**
     * Raw command XML set through setCommand. It is parsed again in onCreateView, sign,
     * updateBiometricDialogMsg and finishSignature.
     */
    private String command = null;
    private Button sendButton = null;
    private Button showButton = null;
    /**
     * Bytes to be signed. They are set in sign before the prompt and read in finishSignature after
     * success, so the success callback relies on sign having run first.
     */
    private byte[] tbsb = null;
    /**
     * Taken from the first TAN data entry; stays null when there is no command or its status is
     * not OK, and is then passed to ViewData as null.
     */
    private String webDataUrl = null;
    private ATBiometricManager biometricManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // A fresh manager is created on every view creation, before any layout work.
        biometricManager = new ATBiometricManager(context, this);

        rootView = null;

        if(ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_sign_fingerprint, container, false);
            title = getLifecycleActivity().getString(R.string.sign_fingerprint_oegv_title_bar);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_sl2_fingerprint, container, false);
            title = getLifecycleActivity().getString(R.string.sign_fingerprint_lanrotia_title);
        }

        // Either button may be absent from the chosen layout; the click wiring below checks for
        // null.
        sendButton = (Button) rootView.findViewById(R.id.buttonNext);
        showButton = (Button) rootView.findViewById(R.id.buttonShow);

        // set text in tanview
        if (command != null) {
            // When no command was set, this block is skipped: the labels keep their layout text
            // and no error is raised.
            TANResponse tanResponse = XMLUtil.parseTanDataResponse(command);

            if (tanResponse.hasStatusOk()) {
                if(ThemeUtil.isOegv(context)) {
                    if(sendButton != null) {
                        sendButton.setText(ButtonLabel.getLabel(fragmentActivity, fragmentActivity.buttonLabelId));
                    }

                }

                // Only the first entry of the TAN data list is read, both here and for the
                // document count.
                webDataUrl   = tanResponse.getTanData().get(0).getWebDataUrl();
                String ident = tanResponse.getTanData().get(0).getIdentificationURL();

                TextView sl2view = (TextView) rootView.findViewById(R.id.sl2_tan_server);
                if (sl2view != null) {
                    sl2view.setText(ident);
                }

                String numDocText = getString(R.string.one_tan_number_of_documents);
                int numDocs = tanResponse.getTanData().get(0).getNumDocs();

                TextView viewValue = (TextView) rootView.findViewById(R.id.sl2_tan_reference_value);
                // The value view is disabled so it only displays the count.
                if(viewValue != null) viewValue.setEnabled(false);
                if (viewValue != null) {
                    viewValue.setText(numDocText + " " + numDocs);
                }


                if(ThemeUtil.isOegv(context)) {
                    Button buttonShow = (Button) rootView.findViewById(R.id.buttonShow);

                    if(buttonShow != null) {
                        // Only a count above one gets the plural label. For example, 3 shows
                        // "documents", while 1 and also 0 show the singular text.
                        if(numDocs > 1) {
                            buttonShow.setText(getString(R.string.sign_fingerprint_oegv_button_show_documents));
                        } else {
                            buttonShow.setText(getString(R.string.sign_fingerprint_oegv_button_show_document));
                        }

                    }
                }
            }
            else {
                LOGGER.error("Received command with bad status "+tanResponse.getStatus() + "/" +tanResponse.getServerResponseCode().toString());

                // A network error maps to code 3 and any other bad status maps to code 1.
                if (tanResponse.getStatus() == TANResponseStatus.NETWORK_ERROR) {
                    fragmentActivity.handleError(3, true);
                } else {
                    fragmentActivity.handleError(1, true);
                }
            }
        }

        if (sendButton != null)
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sign();
                }
            });
        if (showButton != null)
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show();
                }
            });

        // The prompt is only set up when the second-factor key exists. Without it, Oegv goes
        // straight to handleError(6); otherwise a dialog with ID_NOT_ACTIVATED is shown, whose
        // confirm also ends in failure. The buttons are wired either way.
        if(KeystoreUtil.hasSecondFactorKey()) {
            biometricManager.init();
            if (ThemeUtil.isOegv(context)) {

                biometricManager.setTitle(getString(R.string.oegv_biometric_sign_dialog_title));
                biometricManager.setDescription(getString(R.string.oegv_biometric_sign_dialog_description));
            } else {

                biometricManager.setTitle(getString(R.string.biometric_sign_dialog_title));
                biometricManager.setDescription(getString(R.string.biometric_sign_dialog_description));
            }
            biometricManager.setNegativeButtonText(getString(R.string.button_cancel));
        } else {
            if (ThemeUtil.isOegv(context)){
                fragmentActivity.handleError(6, true);
            }   else {
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_sl2_not_activated), this, ID_NOT_ACTIVATED);
            }
        }



        return rootView;
    }

    public void setCommand(String cmd) {
        command = cmd;
    }

    private void disableButtons() {
        ViewUtils.disable(showButton);
        ViewUtils.disable(sendButton);
    }

    private void enableButtons() {
        ViewUtils.enable(showButton);
        ViewUtils.enable(sendButton);
    }

    /**
     * Opens ViewData with the document URL under the extra key "WebDataUrl".
     */
    public void show() {
        LOGGER.debug("show pressed");
        Intent i = new Intent(fragmentActivity, ViewData.class);
        i.putExtra("WebDataUrl", webDataUrl );
        startActivity(i);
    }

    public void sign() {
        // The buttons are disabled first so a second tap cannot start another prompt. They are
        // re-enabled by the catch blocks below or by onATBiometricManagerError, but not when
        // execute returns false.
        disableButtons();
        // Reference value and nonce are joined with no separator. For example, "AB12" and "9f3c"
        // give "AB129f3c", which is then encoded as UTF-8.
        String payload = XMLUtil.parseReferenceValue(command) + XMLUtil.parseNonce(command);

        // Prepare the signature object using the second factor key
        try {
            tbsb =	payload.getBytes("UTF-8");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before keys can be read
            // from it.
            keyStore.load(null);

            // Get the key
            PrivateKey key = (PrivateKey) keyStore.getKey("SecondFactorKey", null);
            // The Signature is only prepared here; the payload bytes are fed to it in
            // finishSignature after the biometric step succeeds.
            Signature sig =  CsrUtil.prepareSignature(key);
            // The description is rebuilt from the command just before the prompt is shown.
            updateBiometricDialogMsg();
            if (!biometricManager.execute(sig)) {

                LOGGER.error("error execute biometricmanager");
                fragmentActivity.handleError(1, true);
            }

        } catch(KeyPermanentlyInvalidatedException e) {
            if (ThemeUtil.isOegv(context)){
                fragmentActivity.handleError(8, true);
            }   else  {
                NotifyUser.notifyError(fragmentActivity, getString(R.string.error_second_factor_key_invalidated), this, ID_KEY_INVALIDATED);
            }
            enableButtons();
        }
        catch (Exception e) {
            LOGGER.error("Exception", e);
            enableButtons();
        }
    }


    /**
     * Builds the prompt text as the quoted identification URL, the document count and the themed
     * description, each on its own line. For example, "x" with 2 documents gives "\"x\"\n2
     * <documents>\n<description>". When no TAN data can be read, it falls back to the themed
     * description alone.
     */
    private void updateBiometricDialogMsg() {
        if(biometricManager == null) return;

        String identURL = null;
        String description = null;
        int numDoc = -1;
        TANData tanData = null;

        if(command != null) {
            TANResponse tanResponse = XMLUtil.parseTanDataResponse(command);

            if(tanResponse != null && tanResponse.hasStatusOk()) {
                List<TANData> tanDataList = tanResponse.getTanData();
                // A null list leaves tanData null, which selects the plain-description branch
                // below.
                tanData = tanDataList != null ? tanDataList.get(0) : null;
            }
        }

        if(tanData == null) {
            if(ThemeUtil.isOegv(context)) {
                description = getString(R.string.oegv_biometric_sign_dialog_description);
            } else {
                description = getString(R.string.biometric_sign_dialog_description);
            }
        } else {
            identURL = "\"" + tanData.getIdentificationURL() + "\"" + "\n";
            numDoc = tanData.getNumDocs();

            if(1 == numDoc) {
                description = identURL + "1" + " " + getString(R.string.one_tan_document) + "\n";
            } else {
                description = identURL + tanData.getNumDocs() + " " + getString(R.string.one_tan_documents) + "\n";
            }

            if(ThemeUtil.isOegv(context)) {
                description = description + getString(R.string.oegv_biometric_sign_dialog_description);
            } else {
                description = description + getString(R.string.biometric_sign_dialog_description);
            }
        }

        biometricManager.setDescription(description);
    }

    @Override
    public void onATBiometricManagerError(ATBiometricError errorCode, String errString) {

        switch (errorCode) {

            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED: {
                LOGGER.debug("onATBiometricManagerError: canceled");
                break;
            }
            case FAILED: {
                LOGGER.debug("onATBiometricManagerError: failed");
                break;
            }
            case KEY_INVALIDATED: {
                LOGGER.debug("onATBiometricManagerError: KEY_INVALIDATED");
                break;
            }
            case TIMEOUT: {
                LOGGER.debug("onATBiometricManagerError: timeout");
                break;
            }
            default: {
                LOGGER.debug("onATBiometricManagerError: ("+errorCode+") "+ errString);

                if(!ThemeUtil.isOegv(context)) {
                    NotifyUser.displayBiometricErrorOther(fragmentActivity, errString);
                }

                break;
            }
        }

        enableButtons();


    }



    @Override
    public void onATBiometricManagerSucceeded(Signature sig) {
        finishSignature(sig);
    }


    /**
     * Feeds tbsb to the authorized Signature, Base64-encodes the result and opens the submit
     * screen with the signature, the TAN from the command and SessionId. Any exception maps to
     * handleError(1).
     */
    private void finishSignature(Signature sig) {
        try {
            sig.update(tbsb);
            String signature = Base64.toBase64String(sig.sign());

            String tan = XMLUtil.parseTan(command);

            SL2SubmitSignatureFragment sf = new SL2SubmitSignatureFragment();
            sf.init(signature, tan, SessionId);

            FragmentUtil.replaceFragment(fragmentActivity, sf);
        }
        catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e );
            fragmentActivity.handleError(1, true);
        }
    }

    @Override
    public void confirm(int id) {
        if(id == ID_KEY_INVALIDATED) {
            fragmentActivity.handleError(Status.FAILURE, true);
        } else if (id == ID_NOT_ACTIVATED) {
            fragmentActivity.handleError(Status.FAILURE, true);
        } else {
            fragmentActivity.handleError(Status.FAILURE, true);
        }
    }
}
