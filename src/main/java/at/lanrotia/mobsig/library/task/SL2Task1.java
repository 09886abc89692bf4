/*
 * Submits an SL2 command token, together with the IPC return URL and the calling package's name
 * and public key, to the server in the background. It then passes the SL2Response to
 * SL2Task1Listener.task1finished on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2Task1 extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2Task1.class);

	private String server;
	private String apiKey;
	private Context context;
	private String sl2command;
	private String packageName;
	private String packagePubKey;
	private String slIPCReturnUrl;
	private SL2Response response;
	private SL2Task1Listener listener = null;
	/**
	 * All values are stored as given; nothing is validated before doInBackground passes them on.
	 */
	public SL2Task1(String server, String apiKey, Context context, SL2Task1Listener listener, String sl2command, String slIPCReturnUrl, String packageName, String packagePubKey) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.sl2command = sl2command;
		this.packageName = packageName;
		this.packagePubKey = packagePubKey;
		this.slIPCReturnUrl = slIPCReturnUrl;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String keyString = PreferenceData.getAeskeySave(context);
		// Without a stored AES key nothing is sent; the listener gets a response built with false
		// and -1.
		if (keyString != null) {
			LOGGER.debug("doInBackground: sl2 submit token");
			SL2Communicator sl2 = new SL2Communicator();
			response = sl2.submitToken(server,apiKey, context, sl2command, slIPCReturnUrl,packageName, packagePubKey);
		}else{
			response = new SL2Response(false,-1);
		}
		return null;
	}

	/**
	 * Runs on the UI thread only if the task was not cancelled.
	 */
	protected void onPostExecute(Void result) {
		listener.task1finished(response);
	}
}
