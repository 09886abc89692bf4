/*
 * Shows a waiting screen while GetEidStatusTask fetches the eID registration status for qrCodeData
 * and the stored app token, then acts on the returned eidStatus. Depending on the value it
 * replaces itself with a TAN, fingerprint, contract or activation-finish fragment, shows an
 * EIDMessageFragment, marks the app as activated, or reports an error through
 * fragmentActivity.handleError. doVorregNoTan is static so that EIDGetTanTaskFragment can reuse
 * the same outcome when no TAN is returned. qrCodeData has to be set before the view is created,
 * because the task starts in onCreateView.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.GetEidStatusTask;
import at.lanrotia.mobsig.library.task.GetEidStatusTaskCallback;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIDGetStatusFragment extends DefaultFragment implements GetEidStatusTaskCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(EIDGetStatusFragment.class);

    private View rootView;
    /**
     * Passed unchanged to GetEidStatusTask; it stays null if the caller never sets it.
     */
    public String qrCodeData = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);

        rootView = null;
        // The back icon is disabled only when ThemeUtil.isOegv is true; the other layout keeps it.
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

        // The request starts as soon as the view is built, so each recreation of the view sends a
        // new status request.
        String appToken = PreferenceData.getAppToken(context);
        GetEidStatusTask getEidStatusTask = new GetEidStatusTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, qrCodeData, appToken);
        getEidStatusTask.execute();

        return rootView;

    }


    @Override
    public void eidStatusReceived(final EidStatusResponse eidStatusResponse) {

        // A null response reports error 1 with the false flag. A non-OK status below uses the
        // one-argument handleError(1) instead.
        if (null == eidStatusResponse) {
            LOGGER.error("eidStatusReceived eidStatusResponse is null");
            fragmentActivity.handleError(1, false);
            return;
        }

        LOGGER.debug("eidStatusReceived with status=" + eidStatusResponse.getStatus().toString());

        if (eidStatusResponse.getStatus() != Status.OK) {
            fragmentActivity.handleError(1);
            return;
        }

        LOGGER.debug("eidStatusReceived " + eidStatusResponse.eidStatus);

        String pollingId = eidStatusResponse.pollingId;
        EidStatusData statusData = eidStatusResponse.getStatusData();

        // Each eidStatus value leads to one outcome. Values without a case, such as 12 and 13,
        // fall to default and report error 1. Cases 1 and 2 return while the rest break, which
        // ends the method the same way because nothing follows the switch.
        switch (eidStatusResponse.eidStatus) {

            //bereits vorregistriert -> Tan abfragen
            case 1: {
                LOGGER.debug("Registration with preregistration -> get TAN");

                // Statuses 1 and 2 both open EIDGetTanTaskFragment with the server's techId. Only
                // status 1 sets preRegistration, which that fragment forwards to GetEidTanTask.
                EIDGetTanTaskFragment ef = new EIDGetTanTaskFragment();
                ef.preRegistration = true;
                ef.techId = eidStatusResponse.techId;
                FragmentUtil.replaceFragment(fragmentActivity, ef);
                return;
            }

            //registrierung mit eid beendet, tan und sendedaten eingeben
            case 2: {

                LOGGER.debug("eEidRegType.Registrierung_mit_EID -> TAN Abfragen");

                EIDGetTanTaskFragment ef = new EIDGetTanTaskFragment();
                ef.techId = eidStatusResponse.techId;
                FragmentUtil.replaceFragment(fragmentActivity, ef);
                return;

            }

            // Status 3 shows the finished message that doRegEidStep1 builds from the status data.
            case 3:
                doRegEidStep1(statusData);
                break;

            case 4: {
                EIDMessageFragment.showMessage(fragmentActivity, "eEidRegType.Registrierung_mit_SMS_TAN -> Bitte im Web beenden");
                break;
            }

            //alle registrierungen durch
            case 5: {
                // Status 5 stores the activated state, clears the eID flag, leaves eID
                // registration mode and refreshes the activation state before calling handleError
                // with -5 in an SL1 activity and -1 otherwise.
                PreferenceData.setActivated(context, true);
                PreferenceData.setEidFlag(context, false);
                fragmentActivity.eidRegMode = false;
                fragmentActivity.updateActivationState();

                if (fragmentActivity.isSL1Activity) {
                    fragmentActivity.handleError(-5);
                } else {
                    fragmentActivity.handleError(-1);
                }
                break;
            }

            // Statuses 6 and 7 show the same message.
            case 6:
            case 7:
                EIDMessageFragment.showMessage(fragmentActivity, getString(R.string.eid_reg_post));
                break;

            case 8: {
                fragmentActivity.handleError(1);
                break;
            }

            case 9: {
                // Status 9 opens RequestTanFragment with eidFingerprint and activation both set.
                RequestTanFragment rf = new RequestTanFragment();
                rf.eidFingerprint = true;
                rf.activation = true;
                FragmentUtil.replaceFragment(fragmentActivity, rf);
                break;
            }

            case 10:
                doVorregNoTan(fragmentActivity, statusData);
                break;

            case 11: {
                // Status 11 passes the response's pollingId on to FinishActivationFragment.
                FinishActivationFragment finishActivationFragment = new FinishActivationFragment();
                finishActivationFragment.PollingId = eidStatusResponse.pollingId;
                FragmentUtil.replaceFragment(fragmentActivity, finishActivationFragment);
                break;
            }

            case 14: {

                EidStatusData eidStatusData = eidStatusResponse.getStatusData();
                // Status 14 needs status data for the contract screen; without it, error 1 is
                // reported.
                if (null != eidStatusData) {
                    EIDContractFragment ef = new EIDContractFragment();
                    ef.eidStatusData = eidStatusData;
                    FragmentUtil.replaceFragment(fragmentActivity, ef);
                } else {
                    LOGGER.error("handleEidStatus CONTRACT_REQUIRED but no statusdata, return GENERAL_ERROR");
                    fragmentActivity.handleError(1);
                }
                break;
            }
            default:
                LOGGER.error("handleEidStatus received undefined status, return GENERAL_ERROR");
                fragmentActivity.handleError(1);
                break;
        }
    }

    /**
     * Builds the status 3 finished message in the wording of the active theme. A validity date,
     * when present, is formatted as dd.MM.yyyy with day and month zero-padded and placed in the
     * body; otherwise the no-date body is used. The message is shown with -2 as its first number.
     */
    private void doRegEidStep1(EidStatusData statusData) {
        String eidmessage = "";

        if (statusData != null && statusData.hasValidUntil()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

            if (ThemeUtil.isOegv(context)) {
                eidmessage = String.format(getString(R.string.oegv_prozess_finished_body), sdf.format(statusData.getValidUntil()));
            } else {
                eidmessage = String.format(getString(R.string.lanrotia_prozess_finished_body), sdf.format(statusData.getValidUntil()));
            }
        } else {
            // no date provided
            if (ThemeUtil.isOegv(context)) {
                eidmessage = getString(R.string.oegv_prozess_finished_body_nodate);
            } else {
                eidmessage = getString(R.string.lanrotia_prozess_finished_body_nodate);
            }
        }

        String headline = "";
        String buttontext = "";

        if (ThemeUtil.isOegv(context)) {
            headline = getString(R.string.oegv_prozess_finished);
            buttontext = getString(R.string.oegv_button_close);
        } else {
            headline = getString(R.string.lanrotia_prozess_finished);
            buttontext = getString(R.string.lanrotia_button_close);
        }

        EIDMessageFragment.showMessage(fragmentActivity, -2, headline, eidmessage, null, buttontext);
    }



    /**
     * Shared outcome for status 10 and for an empty TAN list in EIDGetTanTaskFragment, which
     * passes null statusData and so gets the no-date body. When ThemeUtil.isOegv is false it
     * always shows a message with -1. When it is true, helpTextId 1 shows a message with -3, and
     * any other value replaces the screen with EIDRegNoTanFragment with nextGetEidStatus set.
     */
    public static void doVorregNoTan(BaseAppCompatActivity activity, EidStatusData statusData) {

        String eidmessage = "";

        if (!ThemeUtil.isOegv(activity.getApplicationContext())) {

            //Lanrotia

            if (statusData != null && statusData.hasValidUntil()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                eidmessage = String.format(activity.getString(R.string.lanrotia_eid_vorreg_finished_body), sdf.format(statusData.getValidUntil()));
            } else {
                // no date provided
                eidmessage = activity.getString(R.string.lanrotia_eid_vorreg_finished_body_nodate);
            }

            String headline = activity.getString(R.string.lanrotia_eid_vorreg_finished);

            String buttontext = activity.getString(R.string.lanrotia_eid_contine_at_authority);
            EIDMessageFragment.showMessage(activity, -1, headline, eidmessage, null, buttontext);


        } else {

            if (1 == activity.helpTextId) {

                if (statusData != null && statusData.hasValidUntil()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    eidmessage = String.format(activity.getString(R.string.oegv_eid_vorreg_finished_body), sdf.format(statusData.getValidUntil()));
                } else {
                    // no date provided
                    eidmessage = activity.getString(R.string.oegv_eid_vorreg_finished_body_nodate);
                }

                String headline = activity.getString(R.string.oegv_eid_vorreg_finished);

                String buttontext = "";
                buttontext = activity.getString(R.string.oegv_button_close);
                EIDMessageFragment.showMessage(activity, -3, headline, eidmessage, null, buttontext);

            } else {
                //keine TAN  ->SMS Erhalten Fragment

                EIDRegNoTanFragment f = new EIDRegNoTanFragment();
                f.nextGetEidStatus = true;
                FragmentUtil.replaceFragment(activity, f);


            }
        }
    }
}
