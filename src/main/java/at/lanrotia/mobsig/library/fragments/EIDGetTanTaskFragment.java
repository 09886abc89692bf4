/*
 * Shows a waiting screen while GetEidTanTask fetches the TAN entries for techId, then chooses the
 * next screen from the first entry returned. techId and preRegistration must be set before the
 * fragment is shown, because the task starts in onCreateView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidTanTask;
import at.lanrotia.mobsig.library.task.GetEidTanTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetTanTaskFragment extends DefaultFragment implements GetEidTanTaskCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetTanTaskFragment.class);
    private View rootView;
    public String techId;
    /**
     * Forwarded to GetEidTanTask; EIDGetStatusFragment sets it to true only for status 1.
     */
    public boolean preRegistration = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);

        rootView = null;
        if (ThemeUtil.isOegv(context)) {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        } else {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
        }

        TextView tv = rootView.findViewById(R.id.waiting_text);

        if (null != tv) {
            tv.setText(R.string.get_eid_status);
        }

        String appToken = PreferenceData.getAppToken(context);
        GetEidTanTask getEidTanTask = new GetEidTanTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, techId, appToken, preRegistration);
        getEidTanTask.execute();

        return rootView;
    }

    @Override
    public void eidTanReceived(TANResponse tanResponse) {
        LOGGER.debug("eidTanReceived with status " + tanResponse.getStatus() + "/" + tanResponse.getServerResponseCode());

        // A failed status reports error 1 before the TAN list is read.
        if (!tanResponse.isStatusOk()) {
            fragmentActivity.handleError(1);
            return;
        }


        // An empty list goes to EIDGetStatusFragment.doVorregNoTan with null status data, so any
        // message shown there uses the no-date wording.
        if (tanResponse.getTanData().isEmpty()) {
            LOGGER.debug("tanList empty, new TAN required");
            EIDGetStatusFragment.doVorregNoTan(fragmentActivity, null);
            return;
        }

        // Only the first TAN entry decides the next screen; any further entries are not read.
        TANData tanData = tanResponse.getTanData().get(0);

        // auth code types 0 and 5 are answered with a TAN, type 2 with a fingerprint
        if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_TAN || tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_EID_Registrierung) {

            LOGGER.debug("start show tan view - 0/5");

            // The TAN screen receives the session id and the entry through init.
            EIDRegTanFragment ef = new EIDRegTanFragment();
            ef.init(tanResponse.sessionId, tanData);
            FragmentUtil.replaceFragment(fragmentActivity, ef);
            return;
        }

        if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT) {
            LOGGER.debug("request fingerprint");
            EIDRegFingerprintFragment ef = new EIDRegFingerprintFragment();
            ef.sessionId = tanResponse.sessionId;
            ef.tanData = tanData;
            FragmentUtil.replaceFragment(fragmentActivity, ef);
            return;
        }

        // Any other auth code type reports error 1.
        fragmentActivity.handleError(1);

    }
}
