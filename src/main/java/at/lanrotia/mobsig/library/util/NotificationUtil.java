package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.AlertDialog;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;

/**
 * A notice with a title and Ok; with a callback, Ok confirms the notice's id to it.
 */
public class NotificationUtil {

    public static void notify(Activity activity, String title, String message) {
        notify(activity, title, message, null, 0);
    }

    public static void notify(Activity activity, String title, String message, ConfirmCallbackInterface callback, int notificationId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtil.getDialogResId(activity));
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, callback == null ? null : new ConfirmCallbackListener(callback, notificationId));
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }
}
