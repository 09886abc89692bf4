/*
 * Submits a signature and TAN for session sid in the background and reports the SL2IdResponse to
 * an SL2PollingIdListener on the UI thread, the same callback used after the password step. A
 * missing AES key skips the request and yields a failed response.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingIdSubmitSignatureTask extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2PollingIdSubmitSignatureTask.class);

	private String server;
	private String apiKey;
	private Context context;
	private String signature;
	private String tan;
	private String sid;
	private SL2IdResponse response;
	private SL2PollingIdListener listener = null;
	/**
	 * The constructor takes sid before tan, while submitSignature receives tan before sid; keep
	 * both orders in mind when editing.
	 */
	public SL2PollingIdSubmitSignatureTask(String server, String apiKey, Context context,
										   SL2PollingIdListener listener,
										   String signature,
										   String sid,
										   String tan) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.signature = signature;
		this.sid = sid;
		this.tan = tan;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			LOGGER.debug("doInBackground: sl2 do step 2");
			SL2Communicator sl2 = new SL2Communicator();
			response = sl2.submitSignature(server,apiKey, context, signature, tan,sid);
		}else{
			response = new SL2IdResponse(false);
		}
		return null;
	}

	/**
	 * Called on the UI thread after doInBackground returns, so the listener runs on the main
	 * thread.
	 */
	protected void onPostExecute(Void result) {
		listener.pollingIdReceived(response);
	}
}
