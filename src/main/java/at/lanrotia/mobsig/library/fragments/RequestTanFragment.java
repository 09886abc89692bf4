package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetTanTask;
import at.lanrotia.mobsig.library.task.GetTanTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the server for the open signatures (TANs) and routes: none → SignNoTanFragment (or, at the
 * end of an activation in the Oegv theme, the activity ends with -1), one → its sign screen,
 * several → TanListViewFragment. With activation set, the app counts as activated from here on;
 * with eidFingerprint, the first TAN is the eID registration's and is confirmed by fingerprint.
 */
public class RequestTanFragment extends DefaultFragment implements GetTanTaskListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTanFragment.class);

    public boolean eidFingerprint = false;
    public boolean activation = false;

    public RequestTanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);
        View rootView;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }
        TextView textView = rootView.findViewById(R.id.waiting_text);
        if (textView != null) {
            textView.setText(R.string.waiting_loading_data);
        }

        if (activation) {
            PreferenceData.setActivated(context, true);
            fragmentActivity.updateActivationState();
        }

        new GetTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this).execute();
        return rootView;
    }

    @Override
    public void receivedTanResponse(TANResponse response) {
        if (response.isStatusOk()) {
            List<TANData> tans = response.getTanData();
            if (tans != null && !tans.isEmpty()) {
                if (eidFingerprint) {
                    SLCommand.handleEidTan(fragmentActivity, response.sessionId, tans.get(0));
                } else {
                    handleValidTanResponse(fragmentActivity, response.sessionId, tans);
                }
            } else if (activation && ThemeUtil.isOegv(context)) {
                fragmentActivity.handleError(-1);
            } else {
                FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
            }
        } else if (response.getStatus() == TANResponseStatus.KEY_DELETED) {
            fragmentActivity.handleError(13);
        } else if (response.getStatus() == TANResponseStatus.NETWORK_ERROR) {
            fragmentActivity.handleError(3);
        } else {
            // the not-activated codes and the retry are the no-TAN screen's
            FragmentUtil.replaceFragment(fragmentActivity, SignNoTanFragment.class);
        }
    }

    /**
     * One TAN goes to its sign screen, several to the list to choose from.
     */
    public static void handleValidTanResponse(BaseAppCompatActivity activity, String sessionId, List<TANData> tans) {
        if (tans.size() == 1) {
            SLCommand.handleSL1Tan(activity, sessionId, tans.get(0));
        } else {
            TanListViewFragment fragment = new TanListViewFragment();
            fragment.init(sessionId, tans);
            FragmentUtil.replaceFragment(activity, fragment);
        }
    }
}
