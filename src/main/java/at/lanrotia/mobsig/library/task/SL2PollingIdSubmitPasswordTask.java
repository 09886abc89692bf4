/*
 * Submits the mobile phone number and password for session sid in the background and reports the
 * resulting SL2IdResponse to an SL2PollingIdListener on the UI thread. The signature-submitting
 * task reports to the same listener method, so one listener can serve both steps.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingIdSubmitPasswordTask extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitPasswordTask.class);

	private String server;
	private String apiKey;
	private Context context;
	private String mobilePhoneNumber;
	/**
	 * Held in memory for the task's lifetime and passed unchanged to submitUserPass.
	 */
	private String password;
	private String sid;
	private SL2IdResponse response;
	private SL2PollingIdListener listener = null;
	public SL2PollingIdSubmitPasswordTask(String server, String apiKey, Context context,
										 SL2PollingIdListener listener,
										  String mobilePhoneNumber,
										  String password,
										  String sid) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.mobilePhoneNumber = mobilePhoneNumber;
		this.password = password;
		this.sid = sid;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String keyString = PreferenceData.getAeskeySave(context);
		// With no stored AES key the credentials are not sent, and the listener gets a response
		// built with false.
		if (keyString != null) {
			LOGGER.debug("doInBackground: sl2 do step 2");
			SL2Communicator sl2 = new SL2Communicator();
			response = sl2.submitUserPass(server,apiKey, context, mobilePhoneNumber, password,sid);
		}else{
			response = new SL2IdResponse(false);
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		listener.pollingIdReceived(response);
	}
}
