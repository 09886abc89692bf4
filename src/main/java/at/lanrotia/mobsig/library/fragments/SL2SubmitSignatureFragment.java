/*
 * Shows a waiting screen while a background task submits an already computed signature, with its
 * TAN and session id, and then routes on the task's reply. `init` must be called before the view
 * is created, because `onCreateView` starts the task with the values it stored. On success,
 * `pollingIdReceived` hands over to a polling fragment carrying the returned polling id and this
 * session id. On failure it reports a network error, a server message or the bare status, in that
 * order of preference.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.task.SL2PollingIdListener;
import at.lanrotia.mobsig.library.task.SL2PollingIdSubmitSignatureTask;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.NotifyUser;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2SubmitSignatureFragment extends DefaultFragment implements SL2PollingIdListener
{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2SubmitSignatureFragment.class);
	
	/**
	 * Inflated layout for the current theme, rebuilt on each `onCreateView`.
	 */
	private View rootView = null;
	private String sigB64 = null;
	private String tan = null;
	private String sessionId;
	/**
	 * Makes sure the submission task starts at most once for this fragment instance.
	 */
	private boolean submitted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LOGGER.info("onCreateView");
		// The title is set before inflating so that both theme variants share it.
		this.title = getLifecycleActivity().getString(R.string.waiting_head);
		rootView = null;
		if (ThemeUtil.isOegv(context)) 
		{
			rootView = inflater.inflate(R.layout.fragment_oegv_waiting, container, false);
		} 
		else 
		{
			rootView = inflater.inflate(R.layout.fragment_lanrotia_waiting, container, false);
		}
		TextView txt = (TextView) rootView.findViewById(R.id.waiting_text);
		// The null check keeps either layout usable even if it has no `waiting_text` view.
		if (null != txt) txt.setText(R.string.waiting_after_fingerprint);
		// The task starts only once, so a recreated view does not submit the signature
		// again.
		if (!submitted && savedInstanceState == null)
		{
			// The flag is set before `execute` so that a re-entrant call cannot start a second
			// task.
			submitted = true;
			new SL2PollingIdSubmitSignatureTask(fragmentActivity.server, fragmentActivity.getApiKey(), context, this, sigB64, sessionId, tan).execute();
		}
		return rootView;
	}

	/**
	 * Must run before the fragment's view is created, or the task is started with null values.
	 */
	public void init(final String sigB64, final String tan, String sessionId)
	{
       	this.sigB64 = sigB64;
    	this.tan = tan;
    	this.sessionId = sessionId;
	}
	
	@Override
	public void pollingIdReceived(SL2IdResponse response) 
	{
		LOGGER.debug("pollingIdReceived");
		
		if(response.wasSuccessful())		
		{
			// The session id is carried forward so that polling stays tied to the same session as
			// the submission.
			SL2PollingFragment pollingFragment = new SL2PollingFragment();
			pollingFragment.PollingId = response.getPollingId();
			pollingFragment.SessionId = this.sessionId;
			
			FragmentUtil.replaceFragment(fragmentActivity, pollingFragment);
		}
		else
		{
			// A network error takes precedence over any error message the response may also carry.
			if (response.getStatus() == Status.NETWORK_ERROR)
			{
				fragmentActivity.handleError(3);
			}
			else if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty())
			{
				// Only a non-empty server message is shown; an empty or null one falls through to
				// the generic status handling below.
				NotifyUser.notifyError(fragmentActivity, response.getErrorMessage());
			}
			else 
			{
				LOGGER.error("pollingIdReceived erroneous");
				fragmentActivity.handleError(response.getStatus());
			}
		}
			
	}
}
