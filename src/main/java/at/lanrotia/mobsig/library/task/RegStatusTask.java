/*
 * Fetches the registration status in the background and reports it to a callback on the UI thread.
 * doInBackground needs a stored AES key, calls ComUtil.getRegStatus and, for an OK reply, stores
 * the new AES key it carries.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegStatusTask extends AsyncTask<Void, Void, Void>{
	private final static Logger LOGGER = LoggerFactory.getLogger(RegStatusTask.class);
	private String server;
	private String apiKey;
	private Context context;
	private RegStatusData resp;
	private final RegStatusTaskCallback activity;

	public RegStatusTask(String server, String apiKey, Context context, RegStatusTaskCallback activity) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.activity = activity;
		resp =null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String appToken = PreferenceData.getAppToken(context);
		String keyString = PreferenceData.getAeskeySave(context);
		if (keyString != null) {
			LOGGER.debug("doInBackground: RegStatusTask");
			resp = ComUtil.getRegStatus(context, apiKey, appToken, keyString, server);
			// Because of short-circuiting, the new key is saved only for an OK reply; if saving
			// fails, the OK status is replaced by FAILURE.
			if (resp.isOK() && !PreferenceData.setAeskeySave(context, resp.getNewAES(), true)) {
				resp.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
				LOGGER.error("Error save AES key");
			}
		}else{
			LOGGER.error("Error loading AES key");
			resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}
		return null;
	}

	protected void onPostExecute(Void result) {
		// resp stays null only if doInBackground never assigned it; replacing it with FAILURE
		// gives the callback a non-null result.
		if(resp == null)
			resp = new RegStatusData(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		activity.regStatusFinished(resp);
	}
}
