/*
 * Enrols a second-factor signing key behind a biometric prompt and turns it into a PEM certificate
 * signing request. confirmFingerprint generates the key pair, prepares the Signature, computes the
 * bytes to sign and the request info, then hands the Signature to ATBiometricManager. On success
 * the callback reaches finishSignature, which signs the stored bytes, wraps them with the request
 * info into a PKCS#10 request, saves the PEM in preferences and shows the next registration
 * fragment. The tbs and info fields carry state between these two calls, so confirmFingerprint
 * must run first.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.view.View;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.fragments.RegisterStep2Fragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public class ActivationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivationHelper.class);

    private BaseAppCompatActivity fragmentActivity;
    private Context context;

    private ATBiometricManager biometricManager;
    /**
     * Filled by confirmFingerprint and read by finishSignature; both stay null until a prompt has
     * been started.
     */
    private byte[] tbs;
    private CertificationRequestInfo info;

    /**
     * init runs before the prompt texts are set, and the title and description depend on
     * ThemeUtil.isOegv.
     */
    public ActivationHelper(Context context, BaseAppCompatActivity fragmentActivity, ATBiometricManagerCallback callback) {
        this.context = context;
        this.fragmentActivity = fragmentActivity;
        // build biometric manager helper
        this.biometricManager = new ATBiometricManager(context, callback);
        this.biometricManager.init();
        if (ThemeUtil.isOegv(this.context)) {
            this.biometricManager.setTitle(context.getString(R.string.oegv_biometric_registaration_dialog_title));
            this.biometricManager.setDescription(context.getString(R.string.oegv_biometric_registaration_dialog_description));
        } else {
            this.biometricManager.setTitle(context.getString(R.string.biometric_registaration_dialog_title));
            this.biometricManager.setDescription(context.getString(R.string.biometric_registaration_dialog_description));
        }
        this.biometricManager.setNegativeButtonText(context.getString(R.string.button_cancel));
    }

    /**
     * Returns false only when preparing the signature or starting the prompt fails; a failed key
     * generation still returns true after moving on.
     */
    public boolean confirmFingerprint(View v) {
        Signature signature;
        KeyPair kp;

        try {
            kp = KeystoreUtil.generateSecondFactorKeypair(context);
        } catch (Exception e) {
            gotoNextView();
            return true;
        }

        try {
            signature = CsrUtil.prepareSignature(kp.getPrivate());
            // The data to sign and the request info are built from the same public key and subject
            // name, so the signature made later matches the info used in the CSR.
            tbs = CsrUtil.getDataToSign(kp.getPublic(), "CommonName");
            info = CsrUtil.getRequestInfo(kp.getPublic(), "CommonName");

            // The result comes back later through onATBiometricManagerSucceeded or
            // onATBiometricManagerError, not from this call.
            if (!biometricManager.execute(signature)) {
                LOGGER.error("error execute biometricmanager");
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("Exception", e);
            return false;
        }

        return true;
    }

    /**
     * Cancel, timeout and failed attempts are only logged; any other error is shown to the user
     * unless the Oegv theme is active.
     */
    public void onATBiometricManagerError(ATBiometricError errorCode, String errorString) {
        switch (errorCode) {
            case CANCELED:
            case NEGATIVE_BUTTON:
            case USER_CANCELED:
                LOGGER.debug("onATBiometricManagerError: canceled");
                break;
            case TIMEOUT:
                LOGGER.debug("onATBiometricManagerError: timeout");
                break;
            case FAILED:
                LOGGER.debug("onATBiometricManagerError: failed");
                break;
            default:
                LOGGER.debug("onATBiometricManagerError: (" + errorCode + ") " + errorString);
                if (!ThemeUtil.isOegv(context)) {
                    NotifyUser.displayBiometricErrorOther(fragmentActivity, errorString);
                }
        }
    }

    public void onATBiometricManagerSucceeded(Signature signature) {
        finishSignature(signature);
    }

    /**
     * Relies on tbs and info from the last confirmFingerprint; every failure reports
     * handleError(1) and stays on the current view.
     */
    private void finishSignature(Signature signature) {
        byte[] signedData;

        try {
            signature.update(tbs);
            LOGGER.debug("sign");

            signedData = signature.sign();
        } catch (Exception e) {
            LOGGER.error("fingerprintSuccessful throws exception: ", e);
            fragmentActivity.handleError(1);
            return;
        }

        // create certificate signing request
        PKCS10CertificationRequest request;
        CertificationRequest csr;
        byte[] csrAsBytes;
        String csrAsPem;

        // sha256WithRSAEncryption
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"));

        try {
            csr = new CertificationRequest(info, sigAlgId, new DERBitString(signedData));
            request = new PKCS10CertificationRequest(csr);
            csrAsBytes = request.getEncoded();
            csrAsPem = getCsrAsPem(csrAsBytes);
            // A null here means getCsrAsPem hit an IOException.
            if (csrAsPem != null) {
                // store the csr in preferences
                PreferenceData.setSecondFactorSigningKeyCSR(context, csrAsPem);
                gotoNextView();
            } else {
                LOGGER.error("Error building CSR");
                fragmentActivity.handleError(1);
                return;
            }
        } catch (Exception ex) {
            LOGGER.error("fingerprintSuccessful throws exception: ", ex);
            fragmentActivity.handleError(1);
            return;
        }
    }

    /**
     * Wraps DER bytes in a PEM block labelled CERTIFICATE REQUEST; null input or a write error
     * gives null.
     */
    public static String getCsrAsPem(byte[] asn1data) {
        StringWriter out;
        PemWriter pemWriter;

        if (asn1data != null) {
            out = new StringWriter();
            try {
                pemWriter = new PemWriter(out);
                pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", asn1data));
                pemWriter.flush();
                pemWriter.close();
                return out.toString();
            } catch (IOException ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Replaces the current fragment with a new RegisterStep2Fragment.
     */
    public void gotoNextView() {
        RegisterStep2Fragment step2Fragment = new RegisterStep2Fragment();
        FragmentUtil.replaceFragment(fragmentActivity, step2Fragment);
    }
}
