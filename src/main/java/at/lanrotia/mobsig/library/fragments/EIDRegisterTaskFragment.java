/*
 * Shows a waiting screen while `PreRegisterTask` runs, then routes on the returned status. The
 * caller fills the public fields (`qrIdentifier`, `preRegistration`, `tanRequired`, `qrCodeData`)
 * before the view is created, because the task is built from them there. The `taskStarted` flag
 * lives both in the field and in saved instance state, so the task starts at most once, including
 * across recreation. On `OK` the E-ID flag is stored and `EIDGetStatusFragment` takes over. A
 * server message is shown as a dialog whose confirmation, via `confirm`, ends in `handleError(1)`.
 * Network errors map to `handleError(3)` and all other statuses to `handleError(1)`.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.PreRegisterTask;
import at.lanrotia.mobsig.library.task.PreRegisterTaskCallback;
import at.lanrotia.mobsig.library.used.ConfirmCallbackInterface;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment runs the E-ID pre-registration and shows a waiting screen meanwhile.
 * 
 */
public class EIDRegisterTaskFragment extends DefaultFragment implements PreRegisterTaskCallback, ConfirmCallbackInterface
{
    /**
     * Passed to `NotifyUser.notifyError` and compared in `confirm` to recognise the server-message
     * dialog.
     */
    private static final int NOTIFICATION_ID_SERVER_MESSAGE =2;
    private static final Logger LOGGER = LoggerFactory.getLogger(EIDRegisterTaskFragment.class);

    private View rootView = null;
    /**
     * Identifier handed to `PreRegisterTask`; it must be set before `onCreateView` runs.
     */
    public String qrIdentifier = null;
    /**
     * Forwarded to `EIDGetStatusFragment` on success, but only when `tanRequired` is true.
     */
    public String qrCodeData = null;
    /**
     * Passed to `PreRegisterTask` as its last argument.
     */
    public boolean preRegistration = true;
    public boolean tanRequired = false;

    private static final String STATE_TASK_STARTED = "taskStarted";
    /**
     * True once the task has been started by this instance; it is written to the saved state so a
     * recreated instance sees it too.
     */
    private boolean taskStarted = false;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A recreated fragment is a new instance whose field starts as false, so the flag must
        // travel through the `Bundle`.
        outState.putBoolean(STATE_TASK_STARTED, taskStarted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.waiting_head);

        //inflate view
        rootView = null;

        // Both theme variants disable the back icon while waiting.
        if(ThemeUtil.isOegv(context))
        {
            rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }
        else
        {
            rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
            fragmentActivity.disableBackIcon();
        }


        //Set progress text
        TextView textView = (TextView)rootView.findViewById(R.id.waiting_text);
        if(textView != null)
        {
            textView.setText(R.string.waiting_register_qr);
        }



        // The field covers a view rebuilt on the same instance, and the `Bundle` covers a new
        // instance restored from state. Example: after an orientation change `taskStarted` is
        // false but the saved flag is true, so no second task starts.
        if(!taskStarted && (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_TASK_STARTED, false)))
        {
            taskStarted = true;

            //create new task
            PreRegisterTask task = new PreRegisterTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, qrIdentifier, fragmentActivity.deviceFriendlyName, fragmentActivity.hostAppId, preRegistration);

            // start task
            task.execute();
        }

        // The pre-registration task starts inside onCreateView, only the first time the view is
        // created.
        return rootView;
    }

    /**
     * Callback from `PreRegisterTask`; exactly one branch below runs per result.
     */
    @Override
    public void preRegistrationFinished(PreRegistrationResponse result)
    {
        LOGGER.debug("preRegistrationFinished with status=" + result.getStatus().toString());

        if(result.getStatus() == Status.OK)
        {
            // The E-ID flag is persisted before navigating, and only on success.
            PreferenceData.setEidFlag(context, true);

            EIDGetStatusFragment efragment = new EIDGetStatusFragment();
            // Without `tanRequired` the status fragment keeps its default `qrCodeData`.
            if(tanRequired)
            {
                efragment.qrCodeData = qrCodeData;
            }
            FragmentUtil.replaceFragment(fragmentActivity, efragment);
        }
        else if(result.getStatus() == Status.NETWORK_ERROR)
        {
            fragmentActivity.handleError(3);
        }
        else if(result.getStatus() == Status.ERROR_WITH_USER_MESSAGE)
        {
            // This fragment is passed as the callback, so acknowledging the dialog reaches
            // `confirm` with `NOTIFICATION_ID_SERVER_MESSAGE`.
            NotifyUser.notifyError(fragmentActivity, result.getErrorMessage(), this, NOTIFICATION_ID_SERVER_MESSAGE);
        }
        else
        {

            if(result.getStatus() == Status.FAILURE)
            {
                fragmentActivity.handleError(1);
            }
            else
            {
                fragmentActivity.handleError(1);
            }
        }

    }


    /**
     * Every `notificationId` leads to `handleError(1)`, so dismissing the server message ends the
     * flow the same way a generic failure does.
     */
    @Override
    public void confirm(int notificationId)
    {
        if (notificationId == NOTIFICATION_ID_SERVER_MESSAGE)
        {

            LOGGER.error("Handle NOTIFICATION_ID_SERVER_MESSAGE ok pressed");
            fragmentActivity.handleError(1);
        }
        else
        {
            LOGGER.error("Unknown notificationId");
            fragmentActivity.handleError(1);
        }
    }

}
