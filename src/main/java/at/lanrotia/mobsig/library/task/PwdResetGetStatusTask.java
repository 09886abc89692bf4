/*
 * Reads the app token and the stored AES key in the background, then asks for the reset status for
 * the given bindingCert. The result is delivered on the main thread through onPostExecute. When no
 * AES key is stored, no request is made and the callback receives a response constructed with
 * false.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

/**
 * Asks for the state of the password reset and passes the reply to the listener.
 */
public class PwdResetGetStatusTask extends AsyncTask<Void, Void, Void> {
  private final String server;
  private final String apiKey;
  private final Context context;
  private final PwdResetGetStatusCallback listener;
  /**
   * Passed unchanged as an int to the status request; nothing in this class interprets it.
   */
  private final int bindingCert;
  private PwdResetStatusResponse resp = null;

  public PwdResetGetStatusTask(String server, String apiKey, Context context, PwdResetGetStatusCallback listener, int bindingCert) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.bindingCert = bindingCert;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);
    if (null != aes) {
      this.resp = ComUtil.PwdResetGetStatus(this.context, this.apiKey, at, aes, this.server, this.bindingCert);
    } else {
      this.resp = new PwdResetStatusResponse(false);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void voids) {
    this.listener.pwdResetStatus(resp);
  }
}
