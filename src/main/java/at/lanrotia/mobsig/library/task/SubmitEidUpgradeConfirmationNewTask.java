/*
 * Sends only the session id, together with the app token and the stored AES key, and does this in
 * the background. Without a stored key no request is made and the listener receives a response
 * constructed with false. The listener is called once, on the main thread, from onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * Confirms the upgrade of the SL2 session; the listener gets the polling id.
 */
public class SubmitEidUpgradeConfirmationNewTask extends AsyncTask<Void, Void, Void> {
	private final String server;
	private final String apiKey;
	private final Context context;
	private final SL2PollingIdListener listener;
	private final String sessionId;
	/**
	 * Written in doInBackground and read in onPostExecute; the missing-key branch also builds a
	 * response.
	 */
	private SL2IdResponse response;

	public SubmitEidUpgradeConfirmationNewTask(String server, String apiKey, Context context, SL2PollingIdListener listener, String sessionId) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sessionId = sessionId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String appToken = PreferenceData.getAppToken(context);
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			response = ComUtil.EidConfirmationNew(context, apiKey, appToken, keyString, server, sessionId);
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
