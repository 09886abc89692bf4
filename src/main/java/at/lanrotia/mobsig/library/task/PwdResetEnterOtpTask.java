/*
 * Sends the OTP request off the main thread and hands the result to the callback on the main
 * thread in onPostExecute. The app token and the stored AES key are read from the preferences
 * first. When no key is stored, no request goes out and the callback receives a response
 * constructed with false. The response field is written in the background and read afterwards;
 * AsyncTask orders these two steps.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * Sends the one-time password of the reset letter for the session and passes the reply to the
 * listener.
 */
public class PwdResetEnterOtpTask extends AsyncTask<Void, Void, Void> {
  private final String server;
  private final String apiKey;
  private final Context context;
  private final PwdResetEnterOtpTaskCallback listener;
  private final String sessionId;
  private final String otp;
  private PwdResetEnterOtpResponse resp = null;

  public PwdResetEnterOtpTask(String server, String apiKey, Context context, PwdResetEnterOtpTaskCallback listener, String sessionId, String otp) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.sessionId = sessionId;
    this.otp = otp;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);
    // Only the AES key decides whether the request is sent; the app token is passed on exactly as
    // it was read.
    if (null != aes) {
      this.resp = ComUtil.PwdResetEnterOtp(this.context, this.apiKey, at, aes, this.server, this.sessionId, this.otp);
    } else {
      this.resp = new PwdResetEnterOtpResponse(false);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    this.listener.pwdResetOtpEntered(resp);
  }
}
