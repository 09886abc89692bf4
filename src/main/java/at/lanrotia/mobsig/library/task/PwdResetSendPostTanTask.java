/*
 * Runs the send-post-TAN step of a password reset session, passing the electronicDelivery flag
 * through ComUtil.PwdResetSendPostTan together with the saved app token, AES key and session id.
 * The response reaches the callback's postTanSent on the main thread. A missing key yields
 * PwdResetSendPostTanResponse(false) and no request is sent.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSendPostTanTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(PwdResetSendPostTanTask.class);

  private String server;
  private Context context;
  private PwdResetSendPostTanTaskCallback listener = null;
  private PwdResetSendPostTanResponse resp = null;

  private String apiKey;
  private String sessionId;
  /**
   * Passed unchanged to the server call; the task itself does not branch on it.
   */
  private boolean electronicDelivery;

  public PwdResetSendPostTanTask(String server, String apiKey, Context context, PwdResetSendPostTanTaskCallback listener, String sessionId, boolean electronicDelivery) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.sessionId = sessionId;
    this.electronicDelivery = electronicDelivery;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);

    if (null != aes) {
      LOGGER.debug("doInBackground: pwd reset start");
      this.resp = ComUtil.PwdResetSendPostTan(this.context, this.apiKey, at, aes, this.server, this.sessionId, this.electronicDelivery);
    } else {
      // No request is made here; the response is built locally with false.
      this.resp = new PwdResetSendPostTanResponse(false);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    // listener must be non-null, since it is used without a check.
    this.listener.postTanSent(this.resp);
  }

}
