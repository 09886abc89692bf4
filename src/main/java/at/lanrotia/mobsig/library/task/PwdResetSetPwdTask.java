/*
 * Submits the pwd and otp values for a password reset session via ComUtil.PwdResetChangePwd,
 * together with the saved app token, AES key and session id. The PwdResetSetPwdResponse is handed
 * to the callback's pwdChanged on the main thread. Without a saved key nothing is sent and the
 * callback gets a response built with false.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetSetPwdTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(PwdResetSetPwdTask.class);

  private String server;
  private Context context;
  private PwdResetSetPwdCallback listener = null;
  private PwdResetSetPwdResponse resp = null;

  private String apiKey;
  private String sessionId;
  /**
   * pwd and otp are held as plain Strings for the task's lifetime and passed unchanged to the
   * server call.
   */
  private String pwd;
  private String otp;

  public PwdResetSetPwdTask(String server, String apiKey, Context context, PwdResetSetPwdCallback listener, String sessionId, String pwd, String otp) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.sessionId = sessionId;
    this.pwd = pwd;
    this.otp = otp;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);

    if (null != aes) {
      LOGGER.debug("doInBackground: pwd reset start");
      this.resp = ComUtil.PwdResetChangePwd(this.context, this.apiKey, at, aes, this.server, this.sessionId, this.pwd, this.otp);
    } else {
      // No request is made here; the response is built locally with false.
      this.resp = new PwdResetSetPwdResponse(false);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    // listener must be non-null, since it is used without a check.
    this.listener.pwdChanged(resp);
  }

}
