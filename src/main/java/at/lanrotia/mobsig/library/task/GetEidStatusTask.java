/*
 * Queries the eID status for scanned QR code data and, on success, saves the fresh AES key the
 * server returns before reporting to the callback. doInBackground needs a saved AES key and passes
 * it with the app token and QR data to ComUtil.GetIdStatus. onPostExecute hands
 * registrationResponse to the callback, which receives null when no key was stored, because the
 * request is then skipped.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEidStatusTask extends AsyncTask<Void, Void, Void>
{
  private final static Logger LOGGER = LoggerFactory.getLogger(GetEidStatusTask.class);


  private String qrCodeData;
  private String apiKey;
  private String server;
  private Context context;
  private EidStatusResponse registrationResponse;
	/**
	 * Used in onPostExecute without a null check, so a callback must be supplied.
	 */
	private final GetEidStatusTaskCallback activity;
  
  public GetEidStatusTask(String server, String apiKey, Context context, GetEidStatusTaskCallback getEidStatusTaskCallback, String qrCodeData, String apptoken)
  {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
		this.activity = getEidStatusTaskCallback;
    this.qrCodeData = qrCodeData;
    this.appToken = apptoken;
  }
  
  @Override
  protected Void doInBackground(Void... voids)
  {
    String aeskeySave = PreferenceData.getAeskeySave(this.context);
    if(null != aeskeySave)
    {
    	LOGGER.debug("doInBackground: GetEidStatusTask");
    	registrationResponse = ComUtil.GetIdStatus(this.context, this.apiKey, this.appToken, aeskeySave, this.qrCodeData, this.server);
    	// On OK the new key from the reply is saved; if saving fails the status is forced to
    	// FAILURE so the caller does not continue with a key the device could not keep.
    	if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK)
			{
				if(!PreferenceData.setAeskeySave(this.context, registrationResponse.newAES, true))
					registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
			}
    }
    
  	return null;
  }
  /**
   * Set in the constructor and read only by doInBackground.
   */
  private String appToken;

  @Override
  protected void onPostExecute(Void voids)
  {
    this.activity.eidStatusReceived(registrationResponse);
  }
}
