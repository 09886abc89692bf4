/*
 * Fetches a TAN using the stored app token and AES key, saves the new key from a successful reply,
 * and delivers the TANResponse to a listener. The status tells the causes apart: KEY_DELETED when
 * no key is stored, FATAL when the call throws or the new key cannot be saved, otherwise whatever
 * ComUtil.getTan returned.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTanTask extends AsyncTask<Void, Void, Void> {

  private final static Logger LOGGER = LoggerFactory.getLogger(GetTanTask.class);

  private String server;
  private Context context;
  private GetTanTaskListener listener = null;
  private TANResponse response;

  private String apiKey;

  public GetTanTask(String server, String apiKey, Context context, GetTanTaskListener listener) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final String at = PreferenceData.getAppToken(context);
    final String aes = PreferenceData.getAeskeySave(context);

    if (null != aes) {
      try {
        LOGGER.debug("doInBackground: get TAN");
        this.response = ComUtil.getTan(this.server, this.apiKey, this.context, at, aes);
        // The && short-circuits, so the new key is saved only for an OK reply, and a failed save
        // downgrades it to FATAL.
        if (this.response.hasStatusOk() && !PreferenceData.setAeskeySave(this.context, this.response.newAES, true))
          this.response.setStatus(TANResponseStatus.FATAL);
      } catch (Exception e) {
        // The exception may come from getTan itself, leaving response null, or from the save step,
        // leaving a server reply whose status is then overwritten.
        if (this.response == null)
          this.response = new TANResponse();
        this.response.setStatus(TANResponseStatus.FATAL);
        LOGGER.error("doInBackground: get TAN throws exception: ", e);
      }
    } else {
      this.response = new TANResponse();
      // KEY_DELETED lets the caller tell a missing key apart from a server or transport failure.
      this.response.setStatus(TANResponseStatus.KEY_DELETED);
    }

    return null;
  }

  protected void onPostExecute(Void voids) {
    if (null != listener)
      listener.receivedTanResponse(this.response);
    else
      LOGGER.error("onPostExecute: listener is null");
  }
}
