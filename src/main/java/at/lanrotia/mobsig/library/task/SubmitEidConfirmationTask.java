/*
 * Reads the app token and the stored AES key in the background. If the key is present, it sends
 * the session's confirmation with the confirmed flag and the checkbox list. If not, the listener
 * receives a response constructed with false. Either way the listener is called once, on the main
 * thread, from onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import java.util.List;

/**
 * Answers the upgrade confirmation of the SL2 session (yes or no, with the ticked boxes); the
 * listener gets the polling id.
 */
public class SubmitEidConfirmationTask extends AsyncTask<Void, Void, Void> {
	private final String server;
	private final String apiKey;
	private final Context context;
	private final SL2PollingIdListener listener;
	private final String sessionId;
	private final boolean confirmed;
	/**
	 * The list is kept as the caller passed it, not copied, so changes made before doInBackground
	 * runs are what gets sent.
	 */
	private final List<Boolean> checkBoxStates;
	private SL2IdResponse response;

	public SubmitEidConfirmationTask(String server, String apiKey, Context context, SL2PollingIdListener listener, String sessionId, boolean confirmed, List<Boolean> checkBoxStates) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sessionId = sessionId;
		this.confirmed = confirmed;
		this.checkBoxStates = checkBoxStates;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String appToken = PreferenceData.getAppToken(context);
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			response = ComUtil.EidConfirmation(context, apiKey, appToken, keyString, server, sessionId, confirmed, checkBoxStates);
		} else {
			response = new SL2IdResponse(false);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.pollingIdReceived(response);
	}
}
