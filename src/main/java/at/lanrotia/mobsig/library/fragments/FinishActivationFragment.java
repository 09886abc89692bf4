/*
 * Shows a waiting screen while activation finishes and polls the server with SL2PollingTask using
 * PollingId. A successful response that is still waiting starts another task, so polling repeats
 * with no count limit in this class. A finished response opens EIDGetStatusFragment. Any other
 * response refreshes the activation state and reports error -4.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Fragment to finish the activation process
 */
public class FinishActivationFragment extends DefaultFragment implements SL2PollingTaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinishActivationFragment.class);

    private View rootView;
    /**
     * Must be set by the caller before the view is created. The same value is passed to every
     * poll.
     */
    public String PollingId = null;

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
            textView.setText(R.string.activation_is_finishing);
        }

        // A polling task starts each time the view is created. Later polls are started from
        // pollingFinished.
        new SL2PollingTask(fragmentActivity.server, context, this, PollingId).execute();
        return rootView;
    }

    @Override
    public void pollingFinished(SL2PollingResponse pollingResponse) {
        LOGGER.debug("pollingFinished");
        // isWaiting counts only together with wasSuccessful. isFinished is checked on its own,
        // whether or not the response was successful.
        if (pollingResponse.wasSuccessful() && pollingResponse.isWaiting()) {
            new SL2PollingTask(fragmentActivity.server, context, this, PollingId).execute();
        } else if (pollingResponse.isFinished()) {
            LOGGER.debug("response.isFinished() success");
            FragmentUtil.replaceFragment(fragmentActivity, EIDGetStatusFragment.class);
        } else {
            LOGGER.error("pollingFinished erroneous");
            // The activation state is refreshed before the error is reported.
            fragmentActivity.updateActivationState();
            fragmentActivity.handleError(-4);
        }
    }
}
