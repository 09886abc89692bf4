/*
 * Shows a non-cancelable dialog with a single text field and passes the typed QR content to the
 * callback.
 */
package at.lanrotia.mobsig.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import at.lanrotia.mobsig.library.R;

/**
 * Test mode: the content of a QR code is typed in instead of scanned.
 */
public class TestModePrompt {

    public static void showQRCodeInput(Context context, final TestModeQRInputCallback callback) {
        final EditText input = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(R.string.test_mode_qr_input_title);
        builder.setView(input);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            // Surrounding whitespace is trimmed, and input that is empty or blank reports an error
            // the same way Cancel does, so the callback gets content only when there is some.
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                callback.onTestModeQRError();
            } else {
                callback.onTestModeQRSucceeded(text);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> callback.onTestModeQRError());
        builder.show();
    }
}
