/*
 * Queries the server in the background for the status of an eID registration and reports it to a
 * listener on the UI thread. doInBackground reads the stored AES key, server, API key and app
 * token from PreferenceData, calls ComUtil.GetIdStatus, and on an OK response stores the AES key
 * it returns. The response is kept in a field that onPostExecute turns into an eID status code and
 * a validity date for the listener. AsyncTask runs doInBackground before onPostExecute, so the
 * field is written before it is read.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchron class for sending REG-ID-STATUS-Request to the server and evaluate the response
 */
public class GetEidRegStatusTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetEidRegStatusTask.class);

    /**
     * Stays null when the context is null, and then onPostExecute skips the listener callback.
     */
    private EidStatusResponse registrationResponse;

    private Context m_context;

    private GetEidRegStatusTaskListener m_listener;

    /**
     * Constructor
     *
     * @param context  the app context.
     * @param listener the listener for the response.
     */
    public GetEidRegStatusTask(final Context context, final GetEidRegStatusTaskListener listener) {
        LoggingOegv.configureLogging(context);
        m_context = context;
        m_listener = listener;
        registrationResponse = null;
    }


    @Override
    protected Void doInBackground(Void... params) {
        if (m_context == null) {
            LOGGER.debug("GetCertificateStatusTask: m_context is null");
            return null;
        }
        String aes = PreferenceData.getAeskeySave(m_context);
        if (aes != null) {
            String server = PreferenceData.getServer(m_context);
            String apiKey = PreferenceData.getApiKey(m_context);
            String appToken = PreferenceData.getAppToken(m_context);

            registrationResponse = ComUtil.GetIdStatus(m_context, apiKey, appToken, aes, null, server);

            //on success set new AES:
            if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
                // An OK response carries a replacement key. If storing that key fails, the
                // response is downgraded to FAILURE, so the listener receives -1 instead of a
                // status whose key was never saved.
                boolean res = PreferenceData.setAeskeySave(m_context, registrationResponse.newAES, true);
                if (!res) {
                    registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
                }
            }
        } else {
            LOGGER.error("doInBackground: AES is null");
            registrationResponse = new EidStatusResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // -1 is reported whenever the status is not OK. The validity date is still taken from any
        // status data present, even when the call failed.
        int eidStatus = -1;
        Date validUntill = null;
        if ((m_listener != null) && (registrationResponse != null)) {
            if (at.lanrotia.mobsig.library.constants.Status.OK == registrationResponse.getStatus()) {
                eidStatus = registrationResponse.eidStatus;
            }
            EidStatusData sd = registrationResponse.getStatusData();
            if (sd != null) {
                validUntill = sd.getValidUntil();
            }
            m_listener.eidRegStatusReceived(eidStatus, validUntill);
        } else {
            LOGGER.error("onPostExecute: listener is null");
        }
    }
}
