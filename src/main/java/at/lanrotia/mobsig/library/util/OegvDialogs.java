package at.lanrotia.mobsig.library.util;

import android.app.AlertDialog;
import android.content.Context;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * Dialogs shared by the password reset screens.
 */
public class OegvDialogs {

    /**
     * Asks whether to leave the password reset; yes ends it with code 5, no keeps it going.
     */
    public static AlertDialog CreatePwdResetCancelDlg(Context context, final BaseAppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setCancelable(false);
        builder.setTitle(R.string.lanrotia_pwd_reset_dlg_title_close);
        builder.setMessage(R.string.lanrotia_pwd_reset_dlg_msg_close);
        builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_close, (dialog, which) -> activity.handleError(5));
        builder.setNegativeButton(R.string.lanrotia_pwd_reset_dlg_btn_close_no, null);
        return builder.create();
    }
}
