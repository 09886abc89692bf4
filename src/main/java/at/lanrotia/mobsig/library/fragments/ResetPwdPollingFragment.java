/*
 * Waits for a password change to be confirmed by polling the server repeatedly, then asks whether
 * the reset finished. onCreateView starts the first SL2PollingTask with PollingId. pollingFinished
 * starts another poll while the response is waiting; when polling reports finished, it starts
 * PwdResetFinishedTask with the activity's session. Every other polling outcome goes to the
 * activity's error handling. finished opens ResetPwdFinished only for a completed reset and
 * otherwise shows a dialog.
 */
package at.lanrotia.mobsig.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.task.PwdResetFinishedCallback;
import at.lanrotia.mobsig.library.task.PwdResetFinishedTask;
import at.lanrotia.mobsig.library.task.SL2PollingTask;
import at.lanrotia.mobsig.library.task.SL2PollingTaskListener;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPwdPollingFragment extends DefaultFragment implements SL2PollingTaskListener, PwdResetFinishedCallback
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdPollingFragment.class);

	private View rootView = null;

	/**
	 * Read when the view is created and reused for every later poll, so it has to be set before
	 * the fragment is shown.
	 */
	public String PollingId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LOGGER.info("onCreateView");
		this.title = this.getString(R.string.oegv_pwd_reset_title);

		rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);

		fragmentActivity.disableBackIcon();

		TextView t = rootView.findViewById(R.id.waiting_text);
		if( t != null)
			t.setText(R.string.pwd_reset_change_pwd_waiting);

		// start new polling
		SL2PollingTask pollingTask = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
		pollingTask.execute();

		return rootView;
	}

	@Override
	public void pollingFinished(SL2PollingResponse sl2PollingResponse)
	{
		LOGGER.debug("pollingFinished");

		if (!sl2PollingResponse.wasSuccessful())
		{
			LOGGER.error("pollingFinished erroneous");

			fragmentActivity.handleError(sl2PollingResponse.getStatus(), false);
		}
		else
		{
			if (sl2PollingResponse.isWaiting())
			{
				// start new polling
				SL2PollingTask pollingTask = new SL2PollingTask(fragmentActivity.server, context, this, PollingId);
				pollingTask.execute();
			}
			else if (sl2PollingResponse.isFinished())
			{
			    // The session stored on the activity by the status step identifies the reset being
			    // finished.
			    String session = ((PwdResetActivity) fragmentActivity).getSession();

                PwdResetFinishedTask task = new PwdResetFinishedTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, session);
                task.execute();
			}
			else
			{
				LOGGER.error("pollingFinished erroneous");
				fragmentActivity.handleError(sl2PollingResponse.getStatus(), false);
			}
		}
	}

    @Override
    public void finished(PwdResetFinishedResponse pwdResetFinishedResponse)
    {
        if (!pwdResetFinishedResponse.wasSuccessful())
        {
            // A failed finish request passes its status straight to the activity's error handling.
            fragmentActivity.handleError(pwdResetFinishedResponse.getStatus(), false);
        }
        else
        {
            int pwdResetStatus = pwdResetFinishedResponse.getPwdResetStatus();
            boolean stateIssue = pwdResetFinishedResponse.getStateIssue();

            // Both conditions are required; for example status 100 with stateIssue false, or
            // status 10 with any value, leads to the dialog.
            if( 100 == pwdResetStatus &&
                stateIssue == true)
            {
                FragmentUtil.replaceFragment(fragmentActivity, ResetPwdFinished.class);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
                builder.setCancelable(false);
                builder.setTitle(this.getString(R.string.lanrotia_pwd_reset_dlg_title_11));
                builder.setMessage(this.getString(R.string.lanrotia_pwd_reset_dlg_msg_11));
                builder.setPositiveButton(R.string.lanrotia_pwd_reset_dlg_btn_11, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The dialog's only button reports error 1 to the activity, and since it
                        // is not cancelable this is the only way out.
                        fragmentActivity.handleError(1);
                    }
                });

                try
                {
                    builder.show();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
