/*
 * Completes a password reset session. With a saved AES key it sends the session id, app token and
 * key through ComUtil.PwdResetFinished. Otherwise it builds a PwdResetFinishedResponse(false)
 * without contacting the server. The result is handed to the callback in onPostExecute.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PwdResetFinishedTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(PwdResetFinishedTask.class);

  private String server;
  private Context context;
  private PwdResetFinishedCallback listener = null;
  /**
   * Null until doInBackground assigns it; both branches set it before onPostExecute reads it.
   */
  private PwdResetFinishedResponse resp = null;

  private String apiKey;
  private String sessionId;

  public PwdResetFinishedTask(String server, String apiKey, Context context, PwdResetFinishedCallback listener, String sessionId) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.sessionId = sessionId;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);

    if (null != aes) {
      LOGGER.debug("doInBackground: pwd reset start");
      this.resp = ComUtil.PwdResetFinished(this.context, this.apiKey, at, aes, this.server, this.sessionId);
    } else {
      // No request is made here; the response is built locally with false.
      this.resp = new PwdResetFinishedResponse(false);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    // listener must be non-null, since it is used without a check.
    this.listener.finished(resp);
  }
}
