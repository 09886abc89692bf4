/*
 * Requests an eID TAN for a technical id, saves the AES key returned with a successful reply, and
 * passes the TANResponse to a callback on the main thread. The app token and preReg flag come from
 * the caller, while the AES key is read from PreferenceData. A missing key produces a TANResponse
 * with status FATAL, so the callback gets an object from that branch too.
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

public class GetEidTanTask extends AsyncTask<Void, Void, Void>
{
  private final static Logger LOGGER = LoggerFactory.getLogger(GetEidTanTask.class);


  private boolean preReg;
  private String techId;
  private String apiKey;
  private String server;
  private Context context;
  private TANResponse registrationResponse;
	private final GetEidTanTaskCallback activity;
  
  public GetEidTanTask(String server, String apiKey, Context context, GetEidTanTaskCallback getEidTanTaskCallback, String techId, String apptoken, boolean preReg)
  {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
		this.activity = getEidTanTaskCallback;
    this.techId = techId;
    this.appToken = apptoken;
    this.preReg = preReg;
  }
  
  @Override
  protected Void doInBackground(Void... voids)
  {
    String aeskeySave = PreferenceData.getAeskeySave(this.context);
    if(null != aeskeySave)
    {
    	LOGGER.debug("doInBackground: GetEidStatusTask");
      registrationResponse = ComUtil.getEidTan(this.context, this.apiKey, this.appToken, aeskeySave, this.server, this.techId, this.preReg);
      // The key is replaced only on an OK status; a failed save turns the reply into FATAL, so the
      // caller treats it like any unrecoverable error.
      if(registrationResponse.isStatusOk())
			{
				if(!PreferenceData.setAeskeySave(this.context, registrationResponse.newAES, true))
					registrationResponse.setStatus(TANResponseStatus.FATAL);
			}
    }
    else
    {
    	LOGGER.error("Error loading AES key");
    	// FATAL here marks a missing local key rather than a server reply.
    	registrationResponse = new TANResponse();
    	registrationResponse.setStatus(TANResponseStatus.FATAL);
    }
  	return null;
  }
  /**
   * Assigned in the constructor before the task runs.
   */
  private String appToken;

  @Override
  protected void onPostExecute(Void voids)
  {
    // The callback must be non-null; it is called without a check.
    this.activity.eidTanReceived(registrationResponse);
  }
}
