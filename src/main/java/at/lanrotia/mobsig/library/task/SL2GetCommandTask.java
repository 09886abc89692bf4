/*
 * Asks the server for the next SL2 command for session sid in the background and passes the
 * SL2CommandResponse to the listener on the UI thread. Without a stored AES key no request is
 * made, and a failed response is reported instead.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2GetCommandTask extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(SL2GetCommandTask.class);

	private String server;
	private String apiKey;
	private Context context;
	private String sid;
	private SL2CommandResponse response;
	private SL2GetCommandTaskListener listener = null;
	public SL2GetCommandTask(String server, String apiKey, Context context, SL2GetCommandTaskListener listener,  String sid) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.sid = sid;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String keyString = PreferenceData.getAeskeySave(context);
		// The key is only checked for presence; SL2Communicator receives the context, not this key
		// string.
		if (keyString != null) {
			LOGGER.debug("doInBackground: sl2 do step 2");
			SL2Communicator sl2 = new SL2Communicator();
			response = sl2.getNextCommand(server, apiKey, context, sid);
		}else{
			response = new SL2CommandResponse(false);
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		// onPostExecute runs only if the task was not cancelled.
		listener.commandReceived(response);
	}
}
