package at.telrozo.signaturelibrary.Activity;

import android.content.Context;
import android.net.Uri;

import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.PAdESSigner;
import at.telrozo.signaturelibrary.SignParameter;
import at.telrozo.signaturelibrary.SignParameterImpl;
import at.telrozo.signaturelibrary.Signing.SignImpl;
import at.telrozo.signaturelibrary.Utils.ErrorDelegate;
import at.telrozo.signaturelibrary.Utils.Utils;
import at.telrozo.signaturelibrary.Utils.exceptions.InvalidParameterException;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * The type Prepare sign.
 */
public class PrepareSign {
    private static final String TAG = PrepareSign.class.getName();

    private SignImpl impl = null;


    /**
     * Sign pdf.
     *
     * @param position         the position
     * @param originalPdfURI   the original Pdf URI
     * @param signedPfdFile    the signed pfd file
     * @param confirmPage      the confirm page
     * @param language         the language
     * @param activity         the activity
     * @param callback         the result callback
     * @param vdaCompPlugin    the vda comp plugin
     * @param vdaEnvironment   the VDA environment (P, Q, T, A)
     * @throws InvalidParameterException the invalid parameter exception
     */
    public void startPDFsign(
            final String position,
            final Uri originalPdfURI,
            final File signedPfdFile,
            final Boolean confirmPage,
            final SignatureApi.Language language,
            final Context activity,
            final SignatureApi.Callback<SignatureApi.SignatureStatus> callback,
            final VdaCompPlugin vdaCompPlugin,
            final String vdaEnvironment)
            throws InvalidParameterException {

        // These checks throw at once on the caller's thread. Later failures reach the caller only
        // through the callback. position, confirmPage, language and vdaEnvironment may be null.
        if (null == originalPdfURI)
            throw new InvalidParameterException("error.pdf.ip.01"); // Original PDF missing
        if (null == signedPfdFile)
            throw new InvalidParameterException("error.pdf.ip.02"); // Signed PDF missing
        if (null == activity)
            throw new InvalidParameterException("error.pdf.ip.03"); // Activity missing
        if (null == callback)
            throw new InvalidParameterException("error.pdf.ip.04"); // Callback missing
        if (null == vdaCompPlugin)
            throw new InvalidParameterException("error.pdf.ip.05"); // VdaCompPlugin missing

        // The contract lookup and the signer setup run on a new thread, so this method returns
        // before any signing happens.
        new Thread(() -> {
            vdaCompPlugin.executeVdaContractInfo(callback::onError, jsonObject -> {
                try {
                    // The shared Utils.signatoryName is set only when the lookup reports success;
                    // otherwise it keeps whatever value it had before.
                    if (jsonObject.get("success").equals(true)) {
                        String tmpFn = jsonObject.get("firstname").toString();
                        String tmpLN = jsonObject.get("surname").toString();
                        //prepare signature block - get signatory identity
                        Utils.signatoryName = tmpFn.concat(" ").concat(tmpLN);
                    }
                } catch (JSONException json) {
                    callback.onError(new SignException("error.pdf.sign.26", json));
                    return;
                } // get name of signatory to place on the signature block
                // Any language other than ENGLISH, null included, selects the German profile.
                String profileId;
                if (language == SignatureApi.Language.ENGLISH)
                    profileId = "SIGNATUREBLOCK_SMALL_EN_NOTE";
                else
                    profileId = "SIGNATUREBLOCK_SMALL_DE_NOTE";

                String pos;
                if (position == null)
                    pos = null;
                else {
                    // Appends width and f settings to the position string, e.g. "x:100;y:200;p:1;"
                    // becomes "x:100;y:200;p:1;w:230;f:80". This relies on the trailing ";" that
                    // signPdf writes. A null position stays null.
                    pos = position + "w:230;f:80";
                }

                FileOutputStream fout = null;
                try {
                    //sign the document
                    impl = new SignImpl(activity, new ErrorDelegate(callback), callback);
                    // Opening this stream creates or truncates signedPfdFile before signing
                    // starts.
                    fout = new FileOutputStream(signedPfdFile);
                    SignParameter parameter = new SignParameterImpl(fout);
                    PAdESSigner padesSigner = new PAdESSigner(activity, vdaCompPlugin, callback, vdaEnvironment);
                    InputStream stream = activity.getContentResolver().openInputStream(originalPdfURI);
                    parameter.setUri(originalPdfURI);
                    parameter.setPlainSigner(padesSigner);
                    parameter.setOriginalDoc(stream);
                    parameter.setSignaturePosition(pos);
                    parameter.setSignatureProfileId(profileId);
                    parameter.setSettings(impl.getSettings());
                    parameter.setVisibility(confirmPage);
                    // Signing runs on its own single-thread executor. SignImpl holds the callback,
                    // so results are reported there.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    impl.executeOnExecutor(executor, parameter, activity);
                    executor.shutdown();
                } catch (Exception exception) {
                    // Any setup failure, such as an output file that cannot be created or an input
                    // URI that cannot be opened, is reported to the callback.
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException ignored) {
                        }
                    }
                    callback.onError(exception);
                }
            });
        }).start();
    }
}
