/*
 * Subscribes the stored participant to one topic, or unsubscribes it, as a background work item.
 * It reads the server settings and the topic from input data and the participant id from shared
 * preferences. It then sends the matching PATCH through RestClient and blocks on the future. Every
 * failure, including a missing participant id, goes to retryFail with the topic in the details and
 * the method name for that direction.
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

public class SubscriptionTopicWorker extends AMaxRetryWorker {

	private static final String TAG = "SubsTopicWorker";

	public SubscriptionTopicWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

	@Override
	@NonNull
	public Result doWork() {
		boolean shouldSubscribe;

		final String projectKey = getInputData().getString("project-key");
		final String url = getInputData().getString("server-url");
		final String apiKey = getInputData().getString("apikey");
		final String topic = getInputData().getString("topic");
        // An absent flag means subscribe.
        shouldSubscribe = getInputData().getBoolean("shouldSubscribe", true);
        final HashMap<String, Object> details = new HashMap<>();
		details.put("topic", topic);
		String participantId = SharedPreferencesHelper.getStringSharedPrefs("participantId", null, this.getApplicationContext());
		// Without a stored participant id no request is sent; the call is handed to retryFail
		// instead.
		if (participantId == null){
            final String retryMethodName = shouldSubscribe ? "subscribeToTopic" : "unsubscribeFromTopics";
			return retryFail(new Throwable("Registration process not fulfilled yet"), details, retryMethodName);
		}

		RestClient restClient = new RestClient(url, apiKey);

        try {
			RequestFuture<JSONObject> future = null;
			final String methodName;
			if (shouldSubscribe) {
				// register
				future = restClient.registerTopic(participantId, projectKey, topic, getApplicationContext());
				methodName = "subscribeToTopic";
			} else {
				// unregister
				future = restClient.unregisterTopic(participantId, projectKey, topic, getApplicationContext());
				methodName = "unsubscribeFromTopics";
			}
			// get() blocks until Volley answers. A non-2xx reply or a network error arrives as
			// ExecutionException in the catch below, not as null.
			if (future.get() != null) {
				return Result.success();
			} else {
				return retryFail(new Throwable("Error during request"), details, methodName);
			}
		} catch (JSONException | ExecutionException e) {
			final String retryMethodName = shouldSubscribe ? "subscribeToTopic" : "unsubscribeFromTopics";
			return retryFail(e, details, retryMethodName);
		} catch (InterruptedException e) {
			Log.e(TAG, "Failure while handling topic subscription, because of Thread interruption.", e);
			// Restores the interrupt flag that the exception cleared, so code further up can still
			// see it.
			Thread.currentThread().interrupt();

			final String retryMethodName = shouldSubscribe ? "subscribeToTopic" : "unsubscribeFromTopics";
			return retryFail(e, details, retryMethodName);
		}
	}

	@Override
	protected String getWorkerTag() {
		return TAG;
	}
}
