/*
 * On Next, reads the two password fields and validates them locally. Only then does it start
 * PwdResetSetPwdTask with the session and one-time password held by the hosting PwdResetActivity.
 * pwdChanged handles the reply along three paths. The host must be a PwdResetActivity, since the
 * click handler casts to it. Cancel is taken over to show the reset-cancel dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdCallback;
import at.lanrotia.mobsig.library.task.PwdResetSetPwdTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.OegvDialogs;

/**
 * The new signature password, typed twice, is sent with the reset session and the one-time
 * password; the server's polling id then goes to ResetPwdPollingFragment.
 */
public class ResetPwdChangePwd extends DefaultFragment implements PwdResetSetPwdCallback {
    private Button buttonNext;
    private TextView errorView;

    public ResetPwdChangePwd() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.oegv_pwd_reset_title);
        View rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_change_pwd, container, false);
        EditText password = rootView.findViewById(R.id.pwd_reset_new_pwd);
        EditText repeated = rootView.findViewById(R.id.pwd_reset_new_pwd2);
        errorView = rootView.findViewById(R.id.textViewError);
        buttonNext = rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(v -> {
            String newPassword = password.getText().toString();
            // An empty entry, or any difference between the fields, shows the mismatch text and
            // sends nothing; for example "abc" and "abd" stop here, and so do two empty fields.
            if (newPassword.isEmpty() || !newPassword.equals(repeated.getText().toString())) {
                errorView.setText(R.string.pwd_reset_change_pwd_mismatch);
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            errorView.setVisibility(View.GONE);
            hideSoftKeyBoard();
            // Stays disabled until a reply arrives, so the request cannot be sent twice; only the
            // user-message path enables it again.
            ViewUtils.disable(buttonNext);
            PwdResetActivity activity = (PwdResetActivity) fragmentActivity;
            new PwdResetSetPwdTask(activity.server, activity.getApiKey(), context, this, activity.getSession(),
                    newPassword, activity.getOTP()).execute();
        });
        return rootView;
    }

    @Override
    public void pwdChanged(PwdResetSetPwdResponse response) {
        if (response.wasSuccessful()) {
            ResetPwdPollingFragment polling = new ResetPwdPollingFragment();
            // The polling fragment needs the id before it is shown, so it is set before the
            // replacement.
            polling.PollingId = response.getPollingId();
            FragmentUtil.replaceFragment(fragmentActivity, polling);
        } else if (response.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            // The server's message is shown and the user may try again from this same screen.
            NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
            ViewUtils.enable(buttonNext);
        } else {
            // Any other failure goes to the activity with its Status, and buttonNext stays
            // disabled.
            fragmentActivity.handleError(response.getStatus(), false);
        }
    }

    @Override
    public boolean handleCancel() {
        // Returning true stops the default end with code 5 and leaves the decision to the dialog.
        OegvDialogs.CreatePwdResetCancelDlg(context, fragmentActivity).show();
        return true;
    }
}
