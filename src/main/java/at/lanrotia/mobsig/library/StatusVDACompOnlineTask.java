/*
 * Asks the server in the background, through SL2Communicator.getSignerInfo, for the signer
 * information of the registered user and reduces the answer to a VDA compatibility code for a
 * listener. doInBackground builds a FAILURE response itself when the device is not activated
 * (error code 101) or when no AES key is stored. onPostExecute maps the response to 0, 1 or 2 on
 * the UI thread.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchron class for getting VDA compatibility.
 */
public class StatusVDACompOnlineTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusVDACompOnlineTask.class);

    /**
     * Stays null only when the context is null, and in that case onPostExecute skips the listener.
     */
    private SL2SignerInfoResponse response;

    private Context m_context;

    private StatusVDACompOnlineTaskListener m_listener;

    /**
     * Constructor
     *
     * @param context the app context.
     * @param listener the listener for the response.
     */
    public StatusVDACompOnlineTask(final Context context, final StatusVDACompOnlineTaskListener listener) {
        LoggingOegv.configureLogging(context);
        m_context = context;
        m_listener = listener;
        response = null;
    }


    @Override
    protected Void doInBackground(Void... params) {
        if (m_context == null) {
            LOGGER.debug("GetCertificateStatusTask: m_context is null");
            return null;
        }
        boolean activated = PreferenceData.isActivated(m_context);
        if (!activated) {
            // The error code 101 set here is what onPostExecute turns into status 2.
            response = new SL2SignerInfoResponse();
            response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            response.setErrorCode(101);
            return null;
        }

        String aes = PreferenceData.getAeskeySave(m_context);
        if (aes != null) {
            SL2Communicator comm = new SL2Communicator();
            String server = PreferenceData.getServer(m_context);
            String apiKey = PreferenceData.getApiKey(m_context);
            response = comm.getSignerInfo(server, apiKey, m_context);
        } else {
            LOGGER.error("doInBackground: AES is null");
            response = new SL2SignerInfoResponse();
            response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // The reported codes are 1 when the status is OK and signer data is present, and 2 for
        // error code 101 (user not registered). Every other case reports 0, including an OK status
        // without signer data.
        int status = 0;
        if ((m_listener != null) && (response != null)) {
            if (at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus()) {
                if (response.getSignatorData() != null) {
                    status = 1; //VDA is supported
                }
            } else if (101 == response.getErrorCode().intValue()) {
                status = 2; //no compatibility if user is not registered
            } else if (113 != response.getErrorCode().intValue()) {
                response.getErrorCode().intValue();
            }
            m_listener.vdaCompStatusReceived(status);
        } else {
            LOGGER.error("onPostExecute: listener is null");
        }
    }
}
