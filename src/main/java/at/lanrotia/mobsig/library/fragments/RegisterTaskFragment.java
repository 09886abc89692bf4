/*
 * Shows a waiting screen while it runs a RegisterTask with the server, API key, device name and
 * host app id from the activity, plus an optional QR identifier. The task reports back through
 * registrationFinished, which routes on the response status. OK either hands the response to the
 * activation-code screen, or marks the device activated and moves on. An error shows a server
 * message or calls the activity's error handler. The caller must set qrIdentifier and
 * activationCodeRequested before the fragment is shown, because both are read in onCreateView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.lanrotia.mobsig.library.task.RegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register: Server Request
 */
public class RegisterTaskFragment extends DefaultFragment implements RegisterTaskCallback, ConfirmCallbackInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterTaskFragment.class);

    // Android Specific Members
    private View rootView = null;
    /**
     * Tracks on the instance whether the task has already been started.
     */
    private boolean started = false;
    /**
     * Id of the notification that shows the server's error text; confirm checks it.
     */
    private static final int NOTIFICATION_ID_SERVER_MESSAGE = 2;

    /**
     * Null when no QR code was scanned, for activation-code registration.
     */
    public String qrIdentifier;
    /**
     * Chooses both the waiting text and the path taken after a successful registration.
     */
    public boolean activationCodeRequested = false;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.waiting_head);
        rootView = null;

        // Display the loading view...
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView waitingText = (TextView) rootView.findViewById(R.id.waiting_text);
        if (waitingText != null) {
            // The waiting message tells the user whether data is loading for the activation code
            // or the QR registration is in progress.
            if (activationCodeRequested) {
                waitingText.setText(R.string.waiting_loading_data);
            } else {
                waitingText.setText(R.string.waiting_register_qr);
            }
        }


        // Create new AsyncTask to register mobile phone with server, once, so a recreated view
        // does not register again
        if (!started && savedInstanceState == null) {
            // Set before execute, so a second onCreateView on the same instance does not start the
            // task again.
            started = true;
            RegisterTask registerTask = new RegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(), context,
                    this, qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId);
            registerTask.execute();
        }

        return rootView;
    }


    @Override
    public void registrationFinished(RegistrationResponse registrationResponse) {
        // OK has two outcomes. With an activation code requested, the response goes to
        // RegistrationStep3TanFragment. Without one, the device is marked activated at once.
        if (registrationResponse.getStatus() == Status.OK) {
            if (activationCodeRequested) {
                // show the activation code
                RegistrationStep3TanFragment activationCodeFragment = new RegistrationStep3TanFragment();
                activationCodeFragment.response = registrationResponse;
                FragmentUtil.replaceFragment(fragmentActivity, activationCodeFragment);
            } else {
                // continue (without tan)
                PreferenceData.setActivated(context, true);
                // The activation flag is stored before the activity refreshes its state.
                fragmentActivity.updateActivationState();

                if (ThemeUtil.isOegv(context)) {
                    //stop here - end fragment with no error
                    fragmentActivity.handleError(-1);
                } else {
                    // load signer data
                    FragmentUtil.replaceFragment(fragmentActivity, LoadSignerDataFragment.class);
                }
            }
        } else if (registrationResponse.getStatus() == Status.NETWORK_ERROR) {
            // Network errors use their own error code 3; FAILURE and any other status fall back to
            // handleError(1).
            fragmentActivity.handleError(3);
        } else if (registrationResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            // Shows the server's message; confirming it goes through confirm, which ends with
            // handleError(1).
            NotifyUser.notifyError(fragmentActivity, registrationResponse.getErrorMessage(), RegisterTaskFragment.this, NOTIFICATION_ID_SERVER_MESSAGE);
        } else if (registrationResponse.getStatus() == Status.FAILURE) {
            // Default processing in case of failure
            fragmentActivity.handleError(1);
        } else {
            fragmentActivity.handleError(1);
        }
    }


    /**
     * Handles the confirmation of a notification.
     *
     * @param notificationId
     */
    @Override
    public void confirm(int notificationId) {
        // Both branches end in handleError(1); only the log message differs.
        if (notificationId == NOTIFICATION_ID_SERVER_MESSAGE) {
            LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
            fragmentActivity.handleError(1);
        } else {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(1);
        }
    }

}
