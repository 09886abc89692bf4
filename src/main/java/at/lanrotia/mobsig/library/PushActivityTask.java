/*
 * Enables or disables push mode on the server in the background and hands an integer result code
 * to a listener. doInBackground checks the context, the activation and the stored AES key, then
 * calls ComUtil.enablePushId with the server and API key from PreferenceData. onPostExecute passes
 * the resulting code to the listener on the UI thread.
 */
package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchron class to disable or enable the push mode at the server.
 */
public class PushActivityTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PushActivityTask.class);
    /**
     * Result codes are -1 on success, 1 on server failure or a missing AES key, 6 when not
     * activated, and 11 when the context is null. It starts at 1, so any path that leaves it unset
     * reports failure.
     */
    private int resultCode;

    private Context m_context;
    private boolean m_active;
    private PushActivityTaskListener m_listener;
    private at.lanrotia.mobsig.library.constants.Status status;

    /**
     * Constructor
     *
     * @param context  the app context.
     * @param listener the listener for the response.
     * @param active install or deinstall push mode.
     */
    public PushActivityTask(Context context, PushActivityTaskListener listener, boolean active) {
        LoggingOegv.configureLogging(context);
        m_context = context;
        m_listener = listener;
        m_active = active;
        resultCode = 1;
    }


    @Override
    protected Void doInBackground(Void... params) {
        if (m_context == null) {
            LOGGER.debug("GetCertificateStatusTask: m_context is null");
            resultCode = 11;
            return null;
        }

        boolean activated = PreferenceData.isActivated(m_context);
        if (!activated) {
            resultCode = 6;
            return null;
        }

        String aes = PreferenceData.getAeskeySave(m_context);
        String server = PreferenceData.getServer(m_context);
        String apiKey = PreferenceData.getApiKey(m_context);
        // The AES key is only checked for presence here and is not passed to enablePushId.
        if (aes != null) {
            LOGGER.debug("PushActivityTask");
            status = ComUtil.enablePushId(server, apiKey, m_context, m_active);

            if (status == at.lanrotia.mobsig.library.constants.Status.OK) {
                resultCode = -1;
            } else {
                resultCode = 1;
            }
        } else {
            resultCode = 1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (m_listener != null) {
            m_listener.pushActivityFinished(resultCode);
        }
    }
}
