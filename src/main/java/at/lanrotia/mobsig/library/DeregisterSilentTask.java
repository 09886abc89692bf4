package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the app token on the server in the background, then wipes the local preferences on the
 * main thread.
 */
public class DeregisterSilentTask extends AsyncTask<Void, Void, Void> {
	private static final Logger   LOGGER  = LoggerFactory.getLogger(DeregisterSilentTask.class);
	private DeregisterSilentTaskListener m_listener; 
	private Context       m_context; //TODO: warum ist nicht der Activitycontext notwendig?

	private at.lanrotia.mobsig.library.constants.Status status;
	   
	/**
	 * Task to de-register from the SMS Signature Service and destroy all data necessary to perform signatures.
	 * If the task is created with a listener object the listener callbackmethod <i>deregisterSilentFinished</i> is called when finished
	 * @param context (Activity) Context
	 * @param listener Listener object implementing the callbackmethod
	 */
	public DeregisterSilentTask(Context context, DeregisterSilentTaskListener listener) {
		LoggingOegv.configureLogging(context);
		this.m_context  = context;
		this.m_listener = listener;
		
		LOGGER.debug("ctor");
	}
	
   @Override
   protected Void doInBackground(Void... v) {
	  if (null == m_context) {
		  LOGGER.debug("m_context is null");
		  return null;
	  }
	  
	  String tokenId  = PreferenceData.getAppToken(m_context);
	  String apiKey  = PreferenceData.getApiKey(m_context);	  
	  
	  final String serverURL = PreferenceData.getServer(m_context);
	  
      // The server status is stored but not checked. onPostExecute clears the data whatever the
      // outcome.
      status = ComUtil.deleteAppToken(serverURL, apiKey, m_context, tokenId);

      return null;
   }
   
   /**
    * Always clears the preferences, even when the server call failed or was skipped, and only then
    * notifies the listener.
    */
   @Override
	protected  void onPostExecute(Void result){
	   // Daten aus den Preferences löschen
	   PreferenceData.clear(m_context);

	   if(null != m_listener){
		   m_listener.deregisterSilentFinished();
	   }
   }
}
