/*
 * Fetches signer info in the background and hands contract details to whichever of four listener
 * versions the constructor received. doInBackground stores the server response, or a locally built
 * FAILURE with error 101, in the response field. onPostExecute turns that response into an error
 * code and field values, parses the Base64 X.509 certificate for its serial number, and calls each
 * non-null listener with the argument set its version takes.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class GetContractDataTask extends AsyncTask<Void, Void, Void> {
	private static final Logger   LOGGER  = LoggerFactory.getLogger(GetContractDataTask.class);
	/**
	 * Each constructor sets one of these four fields and nulls the rest, so in practice one
	 * listener version is called back.
	 */
	private GetContractDataTaskListener   m_listener;
	private GetContractDataTaskListenerV2 m_listener2;
	private GetContractDataTaskListenerV3 m_listener3;
	private GetContractDataTaskListenerV4 m_listener4;
	private Context       m_context; //TODO: warum ist nicht der Activitycontext notwendig?
	
	private SL2SignerInfoResponse response;
    
	public GetContractDataTask(Context context, GetContractDataTaskListener listener) {
		LoggingOegv.configureLogging(context);
		this.m_context   = context;
		this.m_listener  = listener;
		this.m_listener2 = null;
		this.m_listener3 = null;
		this.m_listener4   = null;
		this.response    = null;
	}

	public GetContractDataTask(Context context, GetContractDataTaskListenerV2 listener) {
		LoggingOegv.configureLogging(context);
		this.m_context   = context;
		this.m_listener  = null;
		this.m_listener2 = listener;
		this.m_listener3 = null;
		this.m_listener4   = null;
		this.response    = null;
	}

	public GetContractDataTask(Context context, GetContractDataTaskListenerV3 listener) {
		LoggingOegv.configureLogging(context);
		this.m_context   = context;
		this.m_listener  = null;
		this.m_listener2 = null;
		this.m_listener3 = listener;
		this.m_listener4   = null;
		this.response    = null;
	}
	
	public GetContractDataTask(Context context, GetContractDataTaskListenerV4 listener) {
		LoggingOegv.configureLogging(context);
		this.m_context   = context;
		this.m_listener  = null;
		this.m_listener2 = null;
		this.m_listener3 = null;
		this.m_listener4   = listener;
		this.response    = null;
	}
	
	/**
	 * Reports whether any of the four listener fields is set; because constructors fill at most
	 * one, this amounts to checking the one given.
	 */
	private boolean hasListener() {
		if(m_listener4 != null)
			return true;
		if(m_listener3 != null)
			return true;
		if(m_listener2 != null)
			return true;
		if(m_listener != null)
			return true;
		return false;
	}
	
   @Override
   protected Void doInBackground(Void... v) {
	  if (null == m_context) {
		  LOGGER.debug("GetContractDataTask: m_context is null");
		  return null;
	  }
	  
	  // Error code 101 marks both local failures (not activated here, no AES key below), and the
	  // response is only built when a listener exists.
	  if(!PreferenceData.isActivated(m_context)){
		  if (this.hasListener()) {
			  response = new SL2SignerInfoResponse();
			  response.setErrorCode(101);
			  response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		  }
		  
		  return null;
	  }
	  
	  if(null != PreferenceData.getAeskeySave(m_context)){
		  SL2Communicator com = new SL2Communicator();
		  final String serverURL = PreferenceData.getServer(m_context);
		  String apiKey     = PreferenceData.getApiKey(m_context);
		  response = com.getSignerInfo(serverURL, apiKey, m_context);
	  } else {
		  LOGGER.error("doInBackground: AES is null");
		  response = new SL2SignerInfoResponse();
		  response.setErrorCode(101);
		  response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
	  }
	  
      return null;
   }
   
   @Override
	protected  void onPostExecute(Void result){
	   if (this.hasListener() && null != response) {
		   // errorCode starts at 1 and becomes 19 for server error 113 or 20 for 114. It is
		   // overwritten with -1 only when the status is OK and signatorData is present.
		   int errorCode = 1;
		   
		   int error = response.getErrorCode();
		   if(113 == error)
			   errorCode = 19;
		   if(114 == error)
			   errorCode = 20;
		   
		   // These defaults are what listeners receive on any failure: empty strings, contractType
		   // -1, null validto and false flags.
		   String firstname = "";
		   String lastname  = "";
		   int contractType = -1;
		   Date validto   = null;
		   boolean phoneNumberStored  = false;
		   String certificate = "";
		   boolean canUpgradeToIDAustriaFull = false;
		   String  subjectSerialNumber = "";
		   String  contractId			= ""; // Vertragsnummer (dezimal)
		   String  contractIdHex		= "";
		   boolean canSendPushNotification	= false;
		   
		   if(at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus()){
			   SignatorData signatorData = response.getSignatorData();
			   if (null == signatorData) {
				   LOGGER.debug("SignatorData is null, contract data is unknown");
				   errorCode = 1;
			   } else {
				   errorCode = -1;
				   firstname = signatorData.givenname;
				   lastname  = signatorData.surname;
				   contractType = signatorData.contractType;
				   validto   = signatorData.validto;

				   phoneNumberStored = signatorData.hasPhoneNumber;
				   certificate = signatorData.certificate;
				   
				   canUpgradeToIDAustriaFull = signatorData.canUpgradeToIDAustriaFull;
				   subjectSerialNumber = signatorData.firstfactorId;
				   // The push flag passed to the V4 listener is taken from signatorData.renewable.
				   canSendPushNotification = signatorData.renewable;
				   
				   // The contract number is the certificate's serial number: the Base64 text is
				   // decoded, parsed as X.509, and the serial is rendered in base 10 and base 16.
				   // For example, serial 255 gives "255" and "ff" (lowercase, no leading zeros).
				   try {
			      	   byte[] certBytes = Base64.decode(signatorData.certificate);
			      	   ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
					   CertificateFactory cf = CertificateFactory.getInstance("X.509");
					   X509Certificate eeCert = (X509Certificate) cf.generateCertificate(certStream);
					   
					   BigInteger numSerial = eeCert.getSerialNumber();
					   contractId	 	 = numSerial.toString(10);
					   contractIdHex	 = numSerial.toString(16);
				   } catch (java.lang.Exception e) {
					   	contractId	 = "";
						contractIdHex= "";
				   }
			   }
		   }
		   
		   // V4 receives every value. V3 omits the push flag. V2 also drops the error code and
		   // IDs. V1 gets only the basic contract fields.
		   if(m_listener4 != null)
		      m_listener4.contractDataReceived(errorCode, contractType, certificate, firstname, lastname, phoneNumberStored, validto, canUpgradeToIDAustriaFull, subjectSerialNumber, contractId, contractIdHex, canSendPushNotification);
		   
		   if(m_listener3 != null)
		      m_listener3.contractDataReceived(errorCode, contractType, certificate, firstname, lastname, phoneNumberStored, validto, canUpgradeToIDAustriaFull, subjectSerialNumber, contractId, contractIdHex);
		   
		   if(m_listener2 != null)
		      m_listener2.contractDataReceived(contractType, certificate, firstname, lastname, phoneNumberStored, validto, canUpgradeToIDAustriaFull);

	      if (null != m_listener) 
	    	  m_listener.contractDataReceived(contractType, certificate, firstname, lastname, phoneNumberStored, validto);
	   }
	   else
		   LOGGER.error("onPostExecute: listener is null");
   }
}
