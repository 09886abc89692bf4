/*
 * Turns any dialog button click into a confirm call on the stored callback, passing the
 * notification id given at construction and ignoring which button was pressed.
 */
package at.lanrotia.mobsig.library.used;

import android.content.DialogInterface;

public class ConfirmCallbackListener implements DialogInterface.OnClickListener {

    private ConfirmCallbackInterface callback;
    private int notificationId;

    public ConfirmCallbackListener(ConfirmCallbackInterface callback, int notificationId) {
        this.callback = callback;
        this.notificationId = notificationId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.confirm(notificationId);
    }
}
