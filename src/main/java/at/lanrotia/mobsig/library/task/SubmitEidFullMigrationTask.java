/*
 * Reads the app token and the stored AES key in the background. If the key is present, it sends
 * the full-migration answer for the session with the withDocument flag and the document number. If
 * not, the listener receives a response constructed with false. Either way the listener is called
 * once, on the main thread, from onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * Answers the full-migration command of the SL2 session, with the ID document number or without
 * (later); the listener gets the polling id.
 */
public class SubmitEidFullMigrationTask extends AsyncTask<Void, Void, Void> {
	private final String server;
	private final String apiKey;
	private final Context context;
	private final SL2PollingIdListener listener;
	private final String sessionId;
	/**
	 * Both values are passed on as given; this class does not check them against each other, so a
	 * number can travel with withDocument false.
	 */
	private final boolean withDocument;
	private final String documentNumber;
	private SL2IdResponse response;

	public SubmitEidFullMigrationTask(String server, String apiKey, Context context, SL2PollingIdListener listener, String sessionId, boolean withDocument, String documentNumber) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
		this.sessionId = sessionId;
		this.withDocument = withDocument;
		this.documentNumber = documentNumber;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String appToken = PreferenceData.getAppToken(context);
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			response = ComUtil.EidFullMigration(context, apiKey, appToken, keyString, server, sessionId, withDocument, documentNumber);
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
