/*
 * Runs one PDF signing job as an Android AsyncTask. doInBackground casts its two arguments to a
 * SignParameter and a Context and calls sign. sign uses the parameter's ISigner to build the PDF
 * object, the requested signature and the signature interface, signs the PDF, and writes the
 * signed bytes to the parameter's signature result. A failure goes to errorDelegate on the worker
 * thread and gives a null result. onPostExecute reports success through callback only for a
 * non-null result that is flagged successful.
 */
package at.telrozo.signaturelibrary.Signing;

import android.content.Context;
import android.os.AsyncTask;

import at.telrozo.signaturelibrary.Activity.SignatureApi;
import at.telrozo.signaturelibrary.ISigner;
import at.telrozo.signaturelibrary.OperationStatus;
import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.RequestedSignature;
import at.telrozo.signaturelibrary.Settings;
import at.telrozo.signaturelibrary.SignParameter;
import at.telrozo.signaturelibrary.Utils.ErrorDelegate;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import java.io.IOException;

public class SignImpl extends AsyncTask<Object, Void, SignResult> {

    public ISettings settings;
    public ErrorDelegate errorDelegate;
    public SignatureApi.Callback<SignatureApi.SignatureStatus> callback;


    public SignImpl(Context context, ErrorDelegate errorDelegate, SignatureApi.Callback<SignatureApi.SignatureStatus> callback) throws IOException {
        settings = new Settings(context);
        this.errorDelegate = errorDelegate;
        this.callback = callback;
    }

    public ISettings getSettings() {
        return settings;
    }
    @Override
    public void onCancelled() {
        super.onCancelled();

    }

    public SignResult sign(SignParameter signParameter, Context context) throws IOException, SignException {

        OperationStatus status = new OperationStatus(settings, signParameter);
        ISigner iSigner = signParameter.getISigner();

        status.setPdfObject(iSigner.buildPDFObject(status));
        status.getPdfObject().setOriginalInputStream(signParameter.getOriginalDoc());

        RequestedSignature requestedSignature = new RequestedSignature(status);
        status.setRequestedSignature(requestedSignature);
        // The same RequestedSignature instance goes into the status, this interface and signPDF,
        // so all three share one object.
        final PDFASPDFBOXSignatureInterface signatureInterface = iSigner
                .buildSignaturInterface(status.getSignParamter().
                                getPlainSigner(), signParameter,
                        requestedSignature);

        iSigner.signPDF(status.getPdfObject(), requestedSignature, signatureInterface, context);
        SignResultImpl signResult = new SignResultImpl();
        byte[] signedData = status.getPdfObject().getSignedDocument();
        status.getSignParamter().getSignatureResult().write(signedData);
        signResult.setSignedData(status.getPdfObject().getSignedDocument());
        signResult.setSuccess(true);
        return signResult;
    }
    @Override
    public SignResult doInBackground(Object... param) {
        // Index 0 must be the SignParameter and index 1 the Context; these casts sit outside the
        // try, so a wrong type or a short array never reaches errorDelegate.
        SignParameter signParameter = (SignParameter) param[0];
        Context context = (Context) param[1];

        try {
            return sign(signParameter, context);
        } catch (Exception e) {
            // On failure only onError fires, and it fires here on the background thread rather
            // than in onPostExecute.
            errorDelegate.error(e);
        }

        return null;
    }

    @Override
    public void onPostExecute(SignResult resultOfSign) {
        super.onPostExecute(resultOfSign);
        // A null result means sign threw and errorDelegate already ran, so no success is sent in
        // that case.
        if(resultOfSign != null && resultOfSign.getSucess()) {
            callback.onSuccess(SignatureApi.SignatureStatus.SUCCESS);
        }

    }
}
