/*
 * Fetches signer information through SL2Communicator in the background and delivers the
 * SL2SignerInfoResponse to a listener on the main thread. The saved AES key only gates the
 * request: it is checked for null, but getSignerInfo receives just the server, API key and
 * context. When no key is stored the listener gets a response with status FAILURE instead.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSignerInfoTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(GetSignerInfoTask.class);

  private String server;
  private Context context;
  private SL2SignerInfoResponse response;
  private GetSignerInfoTaskListener listener;

  private String apiKey;

  public GetSignerInfoTask(String server, String apiKey, Context context, GetSignerInfoTaskListener listener) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String appToken = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);

    if (null != aes) {
      LOGGER.debug("doInBackground: sl2 do step 2");
      // A fresh communicator is built for each run.
      SL2Communicator communicator = new SL2Communicator();
      this.response = communicator.getSignerInfo(this.server, this.apiKey, this.context);
    } else {
      LOGGER.error("doInBackground: AES is null");

      this.response = new SL2SignerInfoResponse();
      this.response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
    }


    return null;
  }

  protected void onPostExecute(Void voids) {
    // Without a listener the result is only logged as an error.
    if (null != listener)
      listener.signerInfoReceived(response);
    else
      LOGGER.error("onPostExecute: listener is null");
  }
}
