/*
 * Works fire-and-forget: doInBackground sends the push id and writes the call's return value to
 * the debug log. The task has no onPostExecute and no listener, so callers never learn the
 * outcome.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the push id to the server; the outcome is only logged.
 */
public class SetPushIdTask extends AsyncTask<Void, Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetPushIdTask.class);

    private final Context context;
    private final String server;
    private final String apiKey;
    private final String pushId;

    public SetPushIdTask(Context context, String server, String apiKey, String pushId) {
        this.context = context;
        this.server = server;
        this.apiKey = apiKey;
        this.pushId = pushId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The message string is built and the call is made even when debug logging is switched
        // off.
        LOGGER.debug("setPushId returns " + ComUtil.setPushId(server, apiKey, context, pushId));
        return null;
    }
}
