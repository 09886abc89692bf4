/*
 * Submits a signature with its TAN and session ID through ComUtil.submitSignature in the
 * background and reports the returned Status to the listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.util.ComUtil;

public class SubmitSignatureTask extends AsyncTask<Void, Void, Void>{

	private String server;
	private String apiKey;
	private Context context;
	private String tan;
	private String signature;
	private String sessionId;
	private at.lanrotia.mobsig.library.constants.Status status;
	private SubmitSignatureListener listener;
	public SubmitSignatureTask(String server, String apiKey, Context context, SubmitSignatureListener listener, String tan, String signature, String sessionId) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.tan = tan;
		this.signature = signature;
		this.sessionId = sessionId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// No key check precedes the call, and the Status is forwarded unchanged, so any failure
		// handling lies with ComUtil and the listener.
		status = ComUtil.submitSignature(server, apiKey,context,tan,signature,sessionId);
		return null;
	}

	protected void onPostExecute(Void result) {
		listener.submitSignatureFinished(status);
	}
}
