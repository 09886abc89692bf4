/*
 * Shows the activation code from a registration response together with the address where
 * registration is completed. It then passes the same response to RegisterStatusTaskFragment, which
 * is told whether the user moved forward or went back. The response must be set before the view is
 * created, and a caller can set showError to show a "not finished" notification once, the next
 * time the fragment resumes.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotificationUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is called after registration when an activation code has been requested.
 * Shows the activation code and the registration url.
 */
public class RegistrationStep3TanFragment extends DefaultFragment {
    /**
     * Shared slf4j logger for every instance of this fragment.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationStep3TanFragment.class);

    private View rootView = null;

    /**
     * Provided by RegisterTaskFragment; if it is null, no view is built.
     */
    public RegistrationResponse response = null;
    /**
     * Read and cleared in onResume, so the notification shows only once.
     */
    public boolean showError = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;

        if (response == null) {
            // Without a response there is nothing to show, so the error handler runs and a null
            // view is returned.
            fragmentActivity.handleError(1);
            return null;
        }
        LOGGER.debug("activationCodeRequested and received: " + response.getActivationCode());
        // Display the view
        if (ThemeUtil.isOegv(context)) {
            title = getLifecycleActivity().getString(R.string.register_3_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_register_3, container, false);
        } else {
            title = getLifecycleActivity().getString(R.string.register_3_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_register_3, container, false);
        }

        // show the registration url
        TextView registerFirst = (TextView) rootView.findViewById(R.id.register_4_url);
        if (registerFirst != null) {
            // The Oegv theme shows a fixed URL string; the other theme builds the browser URL from
            // the activity's current server.
            if (ThemeUtil.isOegv(context)) {
                registerFirst.setText(getString(R.string.register_3_oegv_url));
            } else {
                registerFirst.setText(SignatureServerConfig.getBrowserURL(fragmentActivity.server));
            }
        }


        String tan = response.getActivationCode();
        // Empty or null codes leave the code field as it is in the layout.
        if (tan != null && !tan.equals("")) {
            String field1;
            String field2;
            // The code is split after its fifth character and shown as two groups. For example,
            // "1234567890" is shown as "12345  -  67890". A code must have at least five
            // characters for substring(0, 5).
            field1 = tan.substring(0, 5);
            field2 = tan.substring(5);


            TextView tanText = (TextView) rootView.findViewById(R.id.register_4_tan);
            if (tanText != null) {
                tanText.setText(field1+"  -  "+field2);
            }

        }

        Button nextButton = (Button) rootView.findViewById(R.id.buttonNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next passes false, while both the Back button and the system back key pass
                    // true.
                    startRegStatus(false);
                }
            });
        }

        Button backButton = (Button) rootView.findViewById(R.id.buttonBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRegStatus(true);
                }
            });
        }

        return rootView;
    }

    private void startRegStatus(boolean noErrorAndBackToQr) {
        // Each call builds a new status fragment that gets the same response as lastResponse.
        RegisterStatusTaskFragment f = new RegisterStatusTaskFragment();
        f.lastResponse = response;
        f.noErrorAndBackToQr = noErrorAndBackToQr;
        FragmentUtil.replaceFragment(fragmentActivity, f);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (showError) {
            // Reads both strings on resume, so the fragment must be attached when showError is
            // set.
            NotificationUtil.notify(fragmentActivity,
                    getString(R.string.message_activation_not_finished_head),
                    getString(R.string.message_activation_not_finished_body));
            showError = false;
        }
    }


    @Override
    public boolean onBackPressed()
    {
        // Back is always handled here the same way as the Back button, and it never falls through
        // to default handling.
        startRegStatus(true);
        return true;
    }

}
