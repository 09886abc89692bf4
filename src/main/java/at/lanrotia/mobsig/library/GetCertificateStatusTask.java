/*
 * Fetches signer info in the background and reduces it to one integer certificate status for the
 * listener's certStatusReceived. doInBackground only fills the response field and onPostExecute
 * only reads it, so that field is the shared state between the two steps. When the device is not
 * activated or the AES key is missing, a FAILURE response is built locally and the server is not
 * contacted.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCertificateStatusTask extends AsyncTask<Void, Void, Void> {
	private static final Logger   LOGGER  = LoggerFactory.getLogger(GetCertificateStatusTask.class);
	private GetCertificateStatusTaskListener m_listener; 
	private Context       m_context; //TODO: warum ist nicht der Activitycontext notwendig?
	private SL2SignerInfoResponse response;
    
	/**
	 * Task to check for certificate status.
	 * If the task is created with a listener object the listener callbackmethod <i>certStatusReceived</i> is called when finished.
	 * @param context (Activity) Context
	 * @param listener Listener object implementing the callbackmethod
	 */
	public GetCertificateStatusTask(Context context, GetCertificateStatusTaskListener listener) {
		LoggingOegv.configureLogging(context);
		this.m_context  = context;
		this.m_listener = listener;
		this.response   = null;
	}

   @Override
   protected Void doInBackground(Void... v) {
	  if (null == m_context) {
		  LOGGER.debug("GetCertificateStatusTask: m_context is null");
		  return null;
	  }

	  // The FAILURE response is only built when a listener exists; otherwise response stays null
	  // and onPostExecute logs instead of calling back.
	  if(!PreferenceData.isActivated(m_context)){
		  if (null != m_listener)  {
			  response = new SL2SignerInfoResponse();
			  response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		  }
		  
		  return null;
	  }
	  
	  // The signer-info request is made only when an AES key is stored.
	  if(null != PreferenceData.getAeskeySave(m_context)){
		  SL2Communicator com = new SL2Communicator();
		  final String serverURL = PreferenceData.getServer(m_context);
		  String apiKey     = PreferenceData.getApiKey(m_context);
		  response = com.getSignerInfo(serverURL, apiKey, m_context);
	  } else {
		  LOGGER.error("doInBackground: AES is null");
		  response = new SL2SignerInfoResponse();
		  response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
	  }
	  
      return null;
   }
   
   @Override
	protected  void onPostExecute(Void result){
	   if (null != m_listener && null != response) {
		   // These defaults survive in some cases: certStatus 4 remains for error 113 or an
		   // expired status-1 signer, and signatorStatus 2 remains for server status 7 or 9.
		   int certStatus = 4;
		   int signatorStatus = 2;
		   
		   if(at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus()){
			   SignatorData signatorData = response.getSignatorData();
			   if (null == signatorData) {
				   LOGGER.debug("SignatorData is null, certificate status is unknown");
				   certStatus = 0;
			   } else {
				   // Server status maps as follows: 4, 5, 6 and 10 give 1; 7 and 9 keep 2; 8 gives
				   // 3; any other value gives 0.
				   switch (signatorData.status) {
				   case 4:
				   case 5:
				   case 6:
				   case 10:
					   {
						   signatorStatus = 1;
				   	   }
				   	   break;
				   case 7:
				   case 9:
				   	   break;
				   case 8:
					   {
						   signatorStatus = 3;
				   	   }
				   	   break;
				   default:
					   {
						   signatorStatus = 0;
				   	   }
				   	   break;
				   }
				   
				   // Gültigkeitszeitraum aus dem Zertifikat haben Vorrang
				   Date now = new Date();
				   // A status of 1 is reported only while now is not after validto; for example,
				   // status 5 with validto yesterday leaves certStatus at 4. Every other
				   // signatorStatus is copied as is.
				   if (1 != signatorStatus || now.compareTo(signatorData.validto) <= 0)
					   certStatus = signatorStatus;
			   }
		   } else {
			   // On a non-OK response, error 114 gives 2, error 113 keeps the default 4, and any
			   // other code gives 0.
			   if(114 == response.getErrorCode()){
				   certStatus = 2;
			   } else {
				   if(113 != response.getErrorCode()){
					   certStatus = 0;
				   }
			   }
		   }

		   m_listener.certStatusReceived(certStatus);
	   }
	   else
		   LOGGER.error("onPostExecute: listener is null");
   }
}
