/*
 * Shows a waiting screen while RegStatusTask asks for the registration status, then routes to the
 * next registration screen based on the answer. The caller may set lastResponse and
 * noErrorAndBackToQr before the fragment is shown; both are read only when the result arrives in
 * regStatusFinished. Each call to onCreateView starts a new task with the activity's server and
 * API key.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.task.RegStatusTask;
import at.lanrotia.mobsig.library.task.RegStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterStatusTaskFragment extends DefaultFragment implements RegStatusTaskCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterStatusTaskFragment.class);

    private View rootView = null;

    public RegistrationResponse lastResponse = null;
    public boolean noErrorAndBackToQr = false;

    public RegisterStatusTaskFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.waiting_head);

        rootView = null;
        // The Oegv theme uses its own waiting layout and turns off the back icon; other themes
        // leave the icon state unchanged.
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView textView = (TextView) rootView.findViewById(R.id.waiting_text);
        if(textView!=null){
            textView.setText(R.string.waiting_loading_data);
        }

        // The result returns through regStatusFinished on this fragment; a fresh task is fired
        // every time the view is created.
        new RegStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();

        return rootView;
    }

    @Override
    public void regStatusFinished(RegStatusData response) {
        // A non-OK status reports error code 1.
        if(!response.isOK()) {
            fragmentActivity.handleError(1);
            return;
        }

        // Checks run in order: eID registration first, then in-activation, then finished-app; any
        // other status ends in code 12 and the expiry log line.
        if(response.isEidReg()) {
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else if(response.isInActivation()) {
            // While in activation, noErrorAndBackToQr sends the user back to the QR step without
            // an error. Otherwise the TAN step is shown with its error flag set and the stored
            // lastResponse passed along. That response stays null if the caller never set it.
            if (noErrorAndBackToQr) {
                RegisterStep2Fragment qrCodeFragment = new RegisterStep2Fragment();
                FragmentUtil.replaceFragment(fragmentActivity, qrCodeFragment);
            } else {
                RegistrationStep3TanFragment tan3Fragment = new RegistrationStep3TanFragment();
                tan3Fragment.showError = true;
                tan3Fragment.response = lastResponse;
                FragmentUtil.replaceFragment(fragmentActivity, tan3Fragment);
            }
        } else if (response.isFinishedApp() || response.isInActivation()) {
            // Reached only when isFinishedApp is true, because an in-activation status already
            // took the branch above; the TAN request is flagged as part of activation.
            RequestTanFragment requestTanFragment = new RequestTanFragment();
            requestTanFragment.activation = true;
            FragmentUtil.replaceFragment(fragmentActivity, requestTanFragment);
        } else {
            fragmentActivity.handleError(12);
            LOGGER.debug("Activation code expired");
        }

    }
}
