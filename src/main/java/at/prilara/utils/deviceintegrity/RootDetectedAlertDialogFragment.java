/*
 * Shows a blocking alert whose single button finishes the hosting activity and removes its task.
 * newInstance marks the fragment non-cancelable, so back presses and outside touches do not
 * dismiss it. DeviceIntegrityCheck creates it this way when a check fails.
 */
package at.prilara.utils.deviceintegrity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import at.prilara.oegvat.R;

public class RootDetectedAlertDialogFragment extends DialogFragment {

    private void exitApp(DialogInterface dialog, int id) {
        getActivity().finishAndRemoveTask();
    }

    public RootDetectedAlertDialogFragment() {
    }

    public static RootDetectedAlertDialogFragment newInstance() {
        RootDetectedAlertDialogFragment frag = new RootDetectedAlertDialogFragment();
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps this fragment, with its non-cancelable setting, across
        // configuration changes of the activity.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rootAlertTitle);
        builder.setMessage(R.string.rootAlertDetailedMessage);
        builder.setPositiveButton(R.string.rootAlertButtonText, (dialog, id) -> exitApp(dialog, id));

        return builder.create();
    }
}
