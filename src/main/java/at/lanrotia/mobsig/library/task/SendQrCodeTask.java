/*
 * Sends a QR code with its TAN and session ID to the server in the background. The QRStatus from
 * ComUtil.sendQrCode is then given to the listener on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.util.ComUtil;

public class SendQrCodeTask extends AsyncTask<Void, Void, Void>{

	private String server;
	private String apiKey;
	private Context context;
	private String tan;
	private String qrCode;
	private String sessionId;
	private QRStatus qrResponse;
	private final SendQrCodeTaskListener listener;
	public SendQrCodeTask(String server, String apiKey, Context context, SendQrCodeTaskListener listener,  String tan, String qrCode, String sessionId) {
		this.server=server;
		this.apiKey=apiKey;
		this.context=context;
		this.listener = listener;
		this.tan = tan;
		this.qrCode = qrCode;
		this.sessionId = sessionId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Unlike the SL2 tasks, no stored AES key is checked first; the result is passed on
		// exactly as ComUtil returns it.
		this.qrResponse = ComUtil.sendQrCode(server, apiKey,context,tan,qrCode,sessionId);
		return null;
	}

	protected void onPostExecute(Void result) {
		listener.handleQrResponse(this.qrResponse);
	}
}
