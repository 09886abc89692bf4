/*
 * Sends a contract acceptance to the server off the main thread and hands the outcome to a
 * listener on the main thread. doInBackground reads the app token and saved AES key from
 * PreferenceData, calls ComUtil.acceptContract and stores the result in the response field.
 * onPostExecute then passes that field to the listener. A missing key or any exception thrown by
 * the call becomes a FAILURE response, so the listener gets an object in those cases.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptContractTask extends AsyncTask<Void, Void, Void> {

	private final static Logger LOGGER = LoggerFactory.getLogger(AcceptContractTask.class);

	private String server;
	private Context context;
	private AcceptContractTaskListener listener = null;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask runs the two one after
	 * the other, so no locking is used.
	 */
	private BasicResponse response;

	private String apiKey;

	public AcceptContractTask(String server, String apiKey, Context context, AcceptContractTaskListener listener) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		final String appToken = PreferenceData.getAppToken(context);
		final String aes = PreferenceData.getAeskeySave(context);

		// Without a saved AES key the request is not sent at all.
		if (null != aes) {
			try {
				LOGGER.debug("doInBackground: accept contract");
				this.response = ComUtil.acceptContract(this.context, this.server, this.apiKey, appToken, aes);
			} catch (Exception e) {
				this.response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
				LOGGER.error("doInBackground: get TAN throws exception: ", e);
			}
		} else {
			this.response = new BasicResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}

		return null;
	}

	protected void onPostExecute(Void voids) {
		// With a null listener the response is dropped and only an error is logged.
		if (null != listener)
			listener.contractAccepted(this.response);
		else
			LOGGER.error("onPostExecute: listener is null");
	}
}
