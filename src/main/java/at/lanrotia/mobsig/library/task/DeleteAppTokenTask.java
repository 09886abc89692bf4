/*
 * Asks the server to delete an app token, then optionally wipes the stored preferences and reports
 * a numeric result code to a callback. doInBackground stores the Status returned by
 * ComUtil.deleteAppToken. onPostExecute, on the main thread, clears PreferenceData unless keepData
 * is set, then maps the status to an int. The local data is cleared whatever the server answered,
 * network error included.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAppTokenTask extends AsyncTask<Void, Void, Void> {
	private final static Logger LOGGER = LoggerFactory.getLogger(DeleteAppTokenTask.class);

	private String server;
	private Context context;
	private String appToken;
	private String apiKey;
	private at.lanrotia.mobsig.library.constants.Status status;
	private boolean keepData;
	private DeleteAppTokenTaskCallback cb;

	public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback callback) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.appToken = appToken;
		this.cb = callback;
		// This constructor always clears preferences afterwards; the other constructor with
		// keepData true keeps them.
		this.keepData = false;
		LOGGER.debug("ctor");
	}

	public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback callback, boolean keepData) {
		this.server = server;
		this.apiKey = apiKey;
		this.context = context;
		this.appToken = appToken;
		this.cb = callback;
		this.keepData = keepData;
		LOGGER.debug("ctor");
	}

	@Override
	protected Void doInBackground(Void... voids) {
		this.status = ComUtil.deleteAppToken(this.server, this.apiKey, this.context, this.appToken);
		return null;
	}

	protected void onPostExecute(Void voids) {
		
		// Clearing runs before the callback, so the callback already sees empty preferences.
		if(!keepData)
			PreferenceData.clear(context);
		
		if (null != cb) {
			// result codes: -1 ok, 3 network error, 1 any other error
			int result = 1;
			// Any status other than OK or NETWORK_ERROR, such as FAILURE, keeps the default 1.
			if (this.status.equals(at.lanrotia.mobsig.library.constants.Status.OK))
				result = -1;
			else if (this.status.equals(at.lanrotia.mobsig.library.constants.Status.NETWORK_ERROR))
				result = 3;
			this.cb.deleteSuccessful(result);
		}
	}
}
