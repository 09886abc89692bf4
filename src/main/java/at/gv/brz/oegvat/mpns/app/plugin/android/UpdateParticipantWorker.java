/*
 * Sends a refreshed Firebase token to the server for the stored participant, as a background work
 * item. It reads the token and server settings from input data and the participant id from shared
 * preferences. It then PATCHes the participant through RestClient and blocks on the result. The
 * SHOULD_UPDATE_TOKEN_KEY flag is cleared only after the server accepts the change. Every failure
 * goes to retryFail under 'tokenRefresh', with the token in the details.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateParticipantWorker extends AMaxRetryWorker {

	private static final String TAG = "UpdateParticipantW";
	private static final String METHODNAME_TOKEN_REFRESH = "tokenRefresh";

	public UpdateParticipantWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

	@Override
	@NonNull
	public Result doWork() {
		final String projectKey = getInputData().getString("project-key");
		final String url = getInputData().getString("server-url");
		final String apiKey = getInputData().getString("apikey");
		final String firebaseToken = getInputData().getString("firebaseToken");

		String participantId = SharedPreferencesHelper.getStringSharedPrefs("participantId", null, this.getApplicationContext());

		final HashMap<String, Object> details = new HashMap<>();
		details.put("firebaseId", firebaseToken);
		// Without a participant id the token is not sent, and the flag keeps its current value.
		if (participantId == null){
			// skip request, if participantId is not present
			return retryFail(new Throwable("Registration process not fulfilled yet"), details, METHODNAME_TOKEN_REFRESH);
		}

		/*
			Make a PATCH Request to API (`/api/v1/projects/:key/participants/:pid`).
		 */
		RestClient restClient = new RestClient(url, apiKey);

        try {
			// JSONException can come from building the body. A non-2xx reply or an empty response
			// body surfaces from get() as ExecutionException.
			RequestFuture<JSONObject> future = restClient.updateParticipant(firebaseToken, participantId, projectKey, getApplicationContext());
			if (future.get() != null) {
			    // Success
				SharedPreferencesHelper.putBoolSharedPrefs(PushNotificationKeys.SHOULD_UPDATE_TOKEN_KEY, false, getApplicationContext());
				return Result.success();
			} else {
				return retryFail(new Throwable("Registration process not fulfilled yet"), details, METHODNAME_TOKEN_REFRESH);
			}
		} catch (ExecutionException | JSONException e) {
	        return retryFail(e, details, METHODNAME_TOKEN_REFRESH);
        } catch (InterruptedException e){
            Log.e(TAG, "Failure while handling updating participant because of Thread interruption.", e);
            Thread.currentThread().interrupt();

            // The interrupt path passes an empty details map, so the token is not included.
            return retryFail(e, new HashMap<>(), METHODNAME_TOKEN_REFRESH);
        }
    }

	@Override
	protected String getWorkerTag() {
		return TAG;
	}
}
