package at.prilara.vda;

import android.content.Context;

import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.lanrotia.mobsig.library.GetCertificateStatusTask;
import at.lanrotia.mobsig.library.GetCertificateStatusTaskListener;
import at.lanrotia.mobsig.library.StatusVDACompOnlineTaskListener;

/**
 * internal class which implements the 2 Status interfaces from the VDA library Several VDA library methods (as used) send their result first to this class. Once the information from the server
 * has been returned the success method of statusListener will be called
 */
public class VdaStatusListener implements StatusVDACompOnlineTaskListener, GetCertificateStatusTaskListener {

    public final Context context;

    public VdaComponentAdapter.StatusListener statusListener;

    public VdaStatusListener(VdaComponentAdapter.StatusListener statusListener, Context context) {
        this.statusListener = statusListener;
        this.context = context;
    }

    /**
     * called from the VDA library with the result of the VDA status call
     */
    @Override
    public void vdaCompStatusReceived(int status) {
        // Status 0 or 1 moves on to the certificate check. Status 2 means not activated.
        if (status == 0 || status == 1) {
            new GetCertificateStatusTask(context, this).execute();
        } else if (status == 2) {
            // Listeners are invoked on a new thread rather than on the library's callback thread.
            new Thread(this::notifyNotActivated).start();
        }
    }

    /**
     * called from the VDA library with the result of the certificate status call
     */
    @Override
    public void certStatusReceived(int status) {
        // Any certificate status other than 0 or 1 counts as an invalidated binding and is passed
        // on in the exception.
        if (status == 0 || status == 1) {
            new Thread(this::notifySuccess).start();
        } else {
            new Thread(() -> notifyBindingInvalidated(status)).start();
        }
    }

    private void notifySuccess() {
        statusListener.success();
    }

    private void notifyBindingInvalidated(int status) {
        statusListener.error(new VdaBindingInvalidatedException(status));
    }

    private void notifyNotActivated() {
        statusListener.error(new VdaNotYetActivatedException());
    }
}
