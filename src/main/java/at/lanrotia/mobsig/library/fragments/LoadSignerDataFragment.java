/*
 * Shows a waiting screen, clears the stored signer data, and requests fresh signer info. The
 * server comes from PreferenceData and the API key from the activity. An OK response saves the
 * signator data, refreshes the activation state and opens SignNoTanFragment. Any other status is
 * passed unchanged to the activity's handleError.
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
import at.lanrotia.mobsig.library.util.SignerData;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Fragment to load signer data into SignerData
 */
public class LoadSignerDataFragment extends DefaultFragment implements GetSignerInfoTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadSignerDataFragment.class);


    private View rootView;

    /*** Required empty public constructor */
    public LoadSignerDataFragment() {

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
            textView.setText(R.string.waiting_get_tan);
        }
        SignerData.clear(context); // clear old information before sending the request
        // The server is read from preferences at every view creation, not from the activity's
        // server field.
        String server = PreferenceData.getServer(context);
        String apiKey = fragmentActivity.getApiKey();
        new GetSignerInfoTask(server, apiKey, context, this).execute();
        return rootView;
    }

    @Override
    public void signerInfoReceived(SL2SignerInfoResponse signerInfoResponse) {
        // The response's status is read here without a null check, so this method expects a
        // non-null response.
        LOGGER.debug("Received signer info with status " + signerInfoResponse.getStatus());
        // Only an OK status saves the data, refreshes the activation state and switches to
        // SignNoTanFragment. Any other status goes to the activity's error handling.
        if (signerInfoResponse.getStatus() == Status.OK) {
            // The data is saved before the activation state is refreshed and the fragment is
            // replaced.
            SignerData.saveSignatorData(context, signerInfoResponse.getSignatorData());

            fragmentActivity.updateActivationState();
            FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
        } else {
            // On failure SignerData stays empty, because onCreateView cleared it before the
            // request.
            fragmentActivity.handleError(signerInfoResponse.getStatus(), true);
        }
    }
}
