/*
 * Builds the confirmation screen, starts DeleteAppTokenTask on confirm, and through
 * deleteSuccessful passes the task's result unchanged to the activity's handleError. The fragment
 * needs a BaseAppCompatActivity host, because server, API key and handleError all come from
 * fragmentActivity.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ViewUtils;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTaskCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks whether to deactivate the signature on this device; on yes the app token is deleted on
 * the server and the local data cleared, and the activity ends with the task's code (-1 OK,
 * 3 network, 1 other); no ends it with 5.
 */
public class DeregisterFragment extends DefaultFragment implements DeleteAppTokenTaskCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeregisterFragment.class);

    public DeregisterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        title = getLifecycleActivity().getString(R.string.deregister_title);
        View rootView = inflater.inflate(R.layout.fragment_oegv_deregister, container, false);
        Button buttonNext = rootView.findViewById(R.id.buttonNext);
        Button buttonBack = rootView.findViewById(R.id.buttonBack);
        ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        buttonNext.setOnClickListener(v -> {
            // Both buttons are disabled and the spinner is shown so the deletion cannot be started
            // twice or cancelled mid-request. Nothing here enables them again; the outcome only
            // goes to handleError.
            ViewUtils.disable(buttonNext);
            ViewUtils.disable(buttonBack);
            progressBar.setVisibility(View.VISIBLE);
            // The stored app token names what the server deletes, and the task reports back to
            // this fragment as its callback.
            new DeleteAppTokenTask(fragmentActivity.server, fragmentActivity.getApiKey(), context,
                    PreferenceData.getAppToken(context), this).execute();
        });
        // Declining never contacts the server; code 5 is the same one used when the screen is
        // closed.
        buttonBack.setOnClickListener(v -> fragmentActivity.handleError(5));
        return rootView;
    }

    @Override
    public void deleteSuccessful(int result) {
        fragmentActivity.handleError(result);
    }
}
