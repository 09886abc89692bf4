package at.telrozo.signaturelibrary.Activity;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;

import at.prilara.vda.VdaCompPlugin;

import java.io.File;

/**  The interface Signature api. */
public interface SignatureApi {

    /** Signature API specific callback to inform about asynchronous events. */
    interface Callback<T> {
        /** Signature call has finished successful. */
        void onSuccess(T result);

        /** Signature callback has exited with Error. */
        void onError(Throwable error);

        /** User has cancelled the callback. */
        void onCanceled(String message);
    }

    /**
     * The enum Signature status.
     */
    enum SignatureStatus {
        /** Success signature status. */
        SUCCESS,
        /** Error signature status. */
        ERROR
    }

    /**
     * The enum File status.
     */
    enum FileStatus {LOCKED, SIGNED, OPEN}

    /**
     * The enum Language.
     */
    enum Language {GERMAN, ENGLISH}

    /**
     * The enum Size.
     */
    enum Size {SMALL, LARGE}

    /**
     * Check pdf status.
     *
     * @param context        the context
     * @param inputSignedUri the input signed uri
     * @param callback       callback providing asynchronous result
     */
    void checkPdfStatus(Context context, Uri inputSignedUri, Callback<FileStatus> callback);

    /**
     * Sign pdf.
     *
     * @param context          the context
     * @param inputUri         uri to pdf to be signed (must be existing on the device before start of signing process)
     * @param outputFile       filename of resulting pdf (will be created after successful signing process)
     * @param confirmPage      controls, if the user is asked to confirm the pdf publicly
     * @param page             page of document, where the signature should be included (1..n)
     * @param position         position of document, where the signature should be included (p1.x.y;)
     * @param language         the language
     * @param callback         callback providing asynchronous result
     * @param vdaCompPlugin    the vda comp plugin
     */
    void signPdf(Context context, Uri inputUri, File outputFile, boolean confirmPage, int page, Point position, Language language, Size size, Callback<SignatureStatus> callback, VdaCompPlugin vdaCompPlugin);
}
