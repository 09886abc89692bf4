/*
 * Polls the server's polling URL for pollId with an HTTPS GET in the background and reports the
 * SL2PollingResponse to the listener on the UI thread. The connection is kept in a field so
 * cancel() can disconnect a poll still in progress.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LanroTiaClient;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2PollingTask extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2PollingTask.class);

	private String server;
	private Context context;
	private String pollId;
	private SL2PollingResponse response;
	/**
	 * volatile because doInBackground assigns it on the worker thread while cancel() reads it from
	 * the caller's thread.
	 */
	private volatile HttpsURLConnection connection;

	private SL2PollingTaskListener listener = null;
	public SL2PollingTask(String server, Context context, SL2PollingTaskListener listener,  String pollId) {
		this.server=server;
		this.context=context;
		this.listener = listener;
		this.pollId = pollId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			LOGGER.debug("doInBackground: sl2 do step 2");
			String url = SignatureServerConfig.getPollingURL(server, pollId);
			try {
				connection = LanroTiaClient.getHttpsURLConnection(url, "GET", "text/html; charset=utf-8");
				SL2Communicator sl2 = new SL2Communicator();
				response = sl2.poll(context, connection);
			}catch(Exception ex){
				LOGGER.error("Exception", ex);
				response = new SL2PollingResponse(false);
			}
		}else{
			response = new SL2PollingResponse(false);
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		listener.pollingFinished(response);
	}

	public void cancel() {
		super.onCancelled();
		// cancel(true) also interrupts the worker thread and stops onPostExecute from being
		// called; disconnecting closes an in-progress request.
		this.cancel(true);
		if (connection != null){
			connection.disconnect();
		}
	}
}
