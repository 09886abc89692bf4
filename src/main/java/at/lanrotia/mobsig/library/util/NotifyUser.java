package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.app.AlertDialog;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.used.ConfirmCallbackListener;
import at.lanrotia.mobsig.library.used.FinishListener;

// @formatter:off
/**
 * Mit dieser Klasse werden Anzeigen für den Benutzer erstellt.
 *
 */
// @formatter:on
public class NotifyUser {

    private NotifyUser() {
    }

    /**
     * Zeigt eine Fehlermeldung an und schließt den Dialog beim Klick auf Ok.
     *
     * @param context      Kontext
     * @param errorMessage Fehlertext
     */
    public static void notifyError(final Activity context, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        // The dialog cannot be cancelled, so it closes only through Ok.
        builder.setCancelable(false);
        builder.setTitle(R.string.message_error_head);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.button_ok, null);
        // Any exception from show() is swallowed, and the message is then not shown.
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }

    /**
     * Zeigt eine Fehlermeldung an, schließt den Dialog beim Klick auf Ok und ruft dann das {@link ConfirmCallbackInterface} auf.
     *
     * @param context             Kontext
     * @param errorMessage        Fehlertext
     * @param callbackInterface   ConfirmCallbackInterface
     * @param notificationId      Wert, der an den ConfirmCallbackListener übergeben wird
     */
    public static void notifyError(final Activity context, String errorMessage, ConfirmCallbackInterface callbackInterface, int notificationId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(R.string.message_error_head);
        builder.setMessage(errorMessage);
        // Ok passes notificationId to callbackInterface.
        ConfirmCallbackListener confirmListener = new ConfirmCallbackListener(callbackInterface, notificationId);
        builder.setPositiveButton(R.string.button_ok, confirmListener);
        builder.setOnCancelListener(new FinishListener(context));
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }

    /**
     * Zeigt eine Fehlermeldung ohne Titel an und schließt den Dialog beim Klick auf Ok.
     *
     * @param context      Kontext
     * @param errorMessage Fehlertext
     */
    public static void notifyErrorNoTitle(final Activity context, String errorMessage) {
        // Same as notifyError, but without a title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.button_ok, null);
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }

    /**
     * Zeigt eine Meldung über einen Framework-Fehler an.
     *
     * @param context Kontext
     */
    public static void displayFrameworkBugMessageAndExit(Activity context) {
        // Ok hands result code 2 to FinishListener.
        alert(context.getText(R.string.message_camera_failure_head).toString(), context.getText(R.string.message_camera_failure_body).toString(), context, 2);
    }

    /**
     * Same as the four-argument alert, but resultKey and resultValue are also passed to
     * FinishListener on Ok.
     */
    private static void alert(String title, String message, Activity context, int resultCode, String resultKey, String resultValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new FinishListener(context, resultCode, resultKey, resultValue));
        builder.setOnCancelListener(new FinishListener(context));
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }

    private static void alert(String title, String message, Activity context, int resultCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new FinishListener(context, resultCode));
        builder.setOnCancelListener(new FinishListener(context));
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }


    /**
     * Zeigt bei einem unbek. Fehler bei der Biometrie einen Fehler-Dialog an
     *
     * @param context Kontext
     * @param error   Fehlertext
     */
    public static void displayBiometricErrorOther(Activity context, String error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(R.string.biometric_error_title);
        // The message is the generic biometric text, a blank line, then the raw error text.
        builder.setMessage(context.getString(R.string.biometric_error_message) + "\n\n" + error);
        builder.setPositiveButton(R.string.button_ok, null);
        try {
            builder.show();
        } catch (Exception e) {
            // ignore errors when showing the dialog
        }
    }
}
