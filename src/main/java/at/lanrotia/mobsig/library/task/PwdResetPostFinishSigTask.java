/*
 * Runs the post-finish signature step of a password reset session through
 * ComUtil.PwdResetPostFinishSig, using the saved app token and AES key and the given session id.
 * The PwdResetPostFinishSigResponse reaches the callback's finishSig on the main thread. Without a
 * saved key no request is sent and the callback gets a response built with false.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetPostFinishSigTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(PwdResetPostFinishSigTask.class);

  private String server;
  private Context context;
  private PwdResetPostFinishSigTaskCallback listener = null;
  private PwdResetPostFinishSigResponse resp = null;

  private String apiKey;
  /**
   * Passed unchanged to the server call.
   */
  private String sessionId;

  public PwdResetPostFinishSigTask(String server, String apiKey, Context context, PwdResetPostFinishSigTaskCallback listener, String sessionId) {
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

    // The key is the only value checked; the app token is sent as read, even if null.
    if (null != aes) {
      LOGGER.debug("doInBackground: pwd reset start");
      this.resp = ComUtil.PwdResetPostFinishSig(this.context, this.apiKey, at, aes, this.server, this.sessionId);
    } else {
      this.resp = new PwdResetPostFinishSigResponse(false);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    // Runs on the main thread; the listener must not be null.
    this.listener.finishSig(resp);
  }
}
