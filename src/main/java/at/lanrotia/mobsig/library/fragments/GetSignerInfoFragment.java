/*
 * Shows a loading screen and fetches signer info with GetSignerInfoTask, using the activity's
 * server and API key. A null response or a non-OK status goes to the activity's error handling. A
 * user-message status opens ErrorMsgFragment with the server's text. An OK response stores the
 * first-factor id as the last phone number and moves on to SL2Step1Task.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetSignerInfoTask;
import at.lanrotia.mobsig.library.task.GetSignerInfoTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Fragment to get Signer info
 */
public class GetSignerInfoFragment extends DefaultFragment implements GetSignerInfoTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoFragment.class);

    private View rootView;

    /*** Required empty public constructor */
    public GetSignerInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);
        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }
        TextView textView = rootView.findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.waiting_loading_data);
        }
        new GetSignerInfoTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();
        return rootView;
    }

    @Override
    public void signerInfoReceived(SL2SignerInfoResponse signerInfoResponse) {
        // A missing response is reported as Status.FAILURE.
        if (null == signerInfoResponse) {
            LOGGER.error("signerInfoResponse == null");
            fragmentActivity.handleError(Status.FAILURE, true);
            return;
        }
        // This status is checked before the general non-OK case, so the server's message is shown
        // to the user as it arrives.
        if (signerInfoResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
            ErrorMsgFragment.showUserMessage(fragmentActivity, signerInfoResponse.getErrorMessage());
        } else if (signerInfoResponse.getStatus() != Status.OK) {
            // The error code is unboxed below, so it must be non-null whenever the status is
            // neither OK nor ERROR_WITH_USER_MESSAGE.
            Integer errCode = signerInfoResponse.getErrorCode();
            LOGGER.error("signerInfoResponse has wrong status " + signerInfoResponse.getStatus() + "/" + errCode.toString());
            // Server codes map to activity error codes: 113 becomes 19, 114 becomes 20, and any
            // other code, such as 500, becomes 1.
            if (113 == errCode) {
                fragmentActivity.handleError(19, true);
            } else if (114 == errCode) {
                fragmentActivity.handleError(20, true);
            } else {
                fragmentActivity.handleError(1, true);
            }
        } else {
            // The phone number is saved before the screen changes.
            PreferenceData.setLastPhoneNumber(context, signerInfoResponse.getSignatorData().firstfactorId);
            FragmentUtil.replaceFragment(fragmentActivity, SL2Step1Task.class);
        }
    }
}
