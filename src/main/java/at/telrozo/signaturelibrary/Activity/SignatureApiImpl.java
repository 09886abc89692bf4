/*
 * Answers two requests and reports every result through the caller's callback, never by return
 * value. checkPdfStatus reads the PDF behind a content URI with PDFBox and reports LOCKED, SIGNED
 * or OPEN. signPdf turns the page and point into a position string, then asks the VDA plugin for
 * its environment. After that lookup it stores the environment and hands the request to the shared
 * PrepareSign.
 */
package at.telrozo.signaturelibrary.Activity;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;

import at.prilara.common.JsonObjectSuccess;
import at.prilara.vda.VdaCompPlugin;
import at.telrozo.signaturelibrary.Utils.Utils;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The type Signature api.
 */
public class SignatureApiImpl implements SignatureApi, JsonObjectSuccess {

    private final static String TAG = "SignatureApiImpl";

    /**
     * One PrepareSign serves every signPdf call made on this instance.
     */
    private PrepareSign prepareSign;
    /**
     * Starts empty and is overwritten by each successful environment lookup in signPdf.
     */
    public String environment = "";

    /**
     * Default constructor
     */
    public SignatureApiImpl() {
        this.prepareSign = new PrepareSign();
    }

    public void error(Throwable error) { }

    /**
     * Both JSON handlers do nothing; this class sends its results through each call's Callback.
     */
    @Override
    public void success(JSONObject result) { }

    @Override
    public void checkPdfStatus(Context context, Uri inputSignedUri, Callback<FileStatus> callback) {

        InputStream signedInputStream = null;
        // If the stream cannot be opened, onError fires and the block below skips the check, since
        // the stream stays null.
        try {
            signedInputStream = context.getContentResolver().openInputStream(inputSignedUri);
        } catch (FileNotFoundException e) {
            callback.onError(e);
        }

        // Loading and inspection hold the PDFBox class lock, so status checks in this process run
        // one at a time.
        synchronized (PDDocument.class) {
            PDDocument existingDocument = null;
            try {
                if (signedInputStream != null) {
                    existingDocument = PDDocument.load(signedInputStream);
                    boolean certificationPermission = Utils.checkPDFNotPermited(existingDocument);
                    // The lock test comes first, so a locked document that also carries signatures
                    // reports LOCKED.
                    if (certificationPermission) {
                        callback.onSuccess(FileStatus.LOCKED);
                        return;
                    } //Document signed with Certification Permission

                    //Test if the pdf is already signed
                    int existingSignatureCountTest = Utils.checkExistingSignatures(existingDocument);
                    if (existingSignatureCountTest > 0) {
                        callback.onSuccess(FileStatus.SIGNED);
                        return;
                    }
                    callback.onSuccess(FileStatus.OPEN);
                }
            } catch (IOException | SignException e) {
                callback.onError(e);
            } finally {
                // This runs on the early returns too, closing the document before its source
                // stream and ignoring close failures.
                if (existingDocument != null) {
                    try {
                        existingDocument.close();
                    } catch (IOException ignored) { }
                }
                if (signedInputStream != null) {
                    try {
                        signedInputStream.close();
                    } catch (IOException ignored) { }
                }
            }
        }
    }

    @Override
    public void signPdf(
            Context context,
            Uri inputUri,
            File outputFile,
            boolean confirmPage,
            int page,
            Point position,
            Language language,
            Size size,
            Callback<SignatureStatus> callback,
            VdaCompPlugin vdaCompPlugin) {

        String positionString;
        // For example, page 2 and point (100, 50) give "x:100;y:50;p:2;". A null point, a page
        // below 1 or any coordinate of zero or less gives null.
        if (position != null && page >= 1 && position.y > 0 && position.x > 0) {
            positionString = "x:" + position.x + ";y:" + position.y + ";p:" + page + ";";
        } else {
            positionString = null;
        }

        vdaCompPlugin.executeVdaEnvironment(callback::onError, jsonObject -> {

            try {
                // Signing starts only if the lookup reports "true", ignoring case; otherwise the
                // answer goes to onError. The InvalidParameterException from startPDFsign is
                // caught below.
                if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                    // The environment value is passed on as the VDA environment.
                    environment = jsonObject.getString("environment");
                    this.prepareSign.startPDFsign(positionString, inputUri, outputFile, confirmPage, language, context, callback, vdaCompPlugin, environment);
                } else {
                    callback.onError(new SignException(jsonObject.toString()));
                }
            } catch (Throwable t) {
                // This also catches a JSONException when "success" or "environment" is missing.
                callback.onError(t);
            }
        });
    }
}
