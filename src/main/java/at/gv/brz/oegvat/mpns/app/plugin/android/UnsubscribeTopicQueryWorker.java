/*
 * Removes the stored participant's subscriptions that match a topic query, as a background work
 * item. It reads the participant id from shared preferences, sends RestClient's
 * unsubscribe-by-query PATCH and blocks on the result. Every failure goes to retryFail under
 * 'unsubscribeFromTopicsByQuery', with the query in the details.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class UnsubscribeTopicQueryWorker extends AMaxRetryWorker {

	private static final String TAG = "UnsubsTopicQW";

	public UnsubscribeTopicQueryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

	@Override
	@NonNull
	public Result doWork() {

		final String projectKey = getInputData().getString("project-key");
		final String url = getInputData().getString("server-url");
		final String apiKey = getInputData().getString("apikey");
		final String topicQuery = getInputData().getString("topicQuery");

		// resetSharedPrefs removes this key, so after unregistration this worker goes to retryFail
		// without sending anything.
		String participantId = SharedPreferencesHelper.getStringSharedPrefs("participantId", null, this.getApplicationContext());

		final HashMap<String, Object> details = new HashMap<>();
		details.put("topicQuery", topicQuery);

		if (participantId == null){
			// skip request, if participantId is not present
			return retryFail(new Throwable("Registration process not fulfilled yet"), details, "unsubscribeFromTopicsByQuery");
		}

		// unregister topics
		RestClient restClient = new RestClient(url, apiKey);

        try {
			RequestFuture<JSONObject> future = restClient.unregisterTopicQuery(participantId, projectKey, topicQuery, getApplicationContext());
			// A reply without a parseable JSON body also arrives as ExecutionException, through
			// the parse error raised in RestClient.
			if (future.get() != null) {
				return Result.success();
			} else {
				return retryFail(new Throwable("Registration process not fulfilled yet"), details, "unsubscribeFromTopicsByQuery");
			}
		} catch (ExecutionException e) {
			return retryFail(e, details, "unsubscribeFromTopicsByQuery");
		} catch (InterruptedException e){
            Log.e(TAG, "Failure while handling topic unsubscription because of Thread interruption.", e);
			Thread.currentThread().interrupt();

		    // Unlike the other failure paths, this one passes an empty details map, so the query
		    // is not included.
		    return retryFail(e, new HashMap<>(), "unsubscribeFromTopicsByQuery");
        }
    }

	@Override
	protected String getWorkerTag() {
		return TAG;
	}
}
