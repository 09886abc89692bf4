/*
 * Registers this device with the push server once and stores the participant ID the server
 * returns. The worker succeeds without doing anything when an ID is already stored or push is not
 * allowed. A missing Firebase installation ID or token is fetched and cached first. RestClient
 * then sends them with the project key, server URL and API key from the work input data. Errors go
 * to retryFail under ACTION_REGISTER, so WorkManager retries up to MAX_RETRIES.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import static at.gv.brz.oegvat.mpns.app.plugin.android.PushNotificationKeys.*;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterParticipantWorker extends AMaxRetryWorker {

	public static final String TAG = "RegParticipantWorker";

	public RegisterParticipantWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		// A stored participant ID means registration already happened, so no network call is made;
		// the ID is written below only after a successful response.
		String storedParticipantId = SharedPreferencesHelper.getStringSharedPrefs(PARTICIPANT_ID_KEY, null, getApplicationContext());
		if (storedParticipantId != null) {
			return success();
		}

		if (!SharedPreferencesHelper.getBoolSharedPrefs(IS_PNS_ALLOWED_KEY, getApplicationContext())) {
			return success();
		}

		String firebaseId = SharedPreferencesHelper.getStringSharedPrefs(FIREBASE_INSTANCE_ID_KEY, null, getApplicationContext());
		String firebaseToken = SharedPreferencesHelper.getStringSharedPrefs(FIREBASE_ID_KEY, null, getApplicationContext());
		// Both values are needed, so if either one is missing, both are fetched again and the
		// cached pair is overwritten.
		if (firebaseId == null || firebaseToken == null) {
			try {
				Pair<String, String> ids = initializeFirebase();
				firebaseId = ids.first;
				firebaseToken = ids.second;
			} catch (ExecutionException e) {
				return retryFail(e, new HashMap<>(), ACTION_REGISTER);
			} catch (InterruptedException e) {
				Log.e(TAG, "Failure while registering firebaseID, because of Thread interruption.", e);
				// Catching InterruptedException clears the thread's interrupted status, so it is
				// set again here; the attempt still counts toward the retry limit.
				Thread.currentThread().interrupt();
				return retryFail(e, new HashMap<>(), ACTION_REGISTER);
			}
		}

		// Connection parameters are taken from the work input data.
		String projectKey = getInputData().getString(PROJECT_KEY);
		String serverUrl = getInputData().getString(SERVER_URL_KEY);
		String apiKey = getInputData().getString(API_KEY);

		RestClient restClient = new RestClient(serverUrl, apiKey);
		try {
			// get waits for the request to finish. A response without a participantId field throws
			// JSONException and is retried just like a failed request.
			JSONObject response = restClient.registerFirebaseId(firebaseToken, projectKey, firebaseId, getApplicationContext()).get();
			String participantId = response.getString(PARTICIPANT_ID_KEY);

			SharedPreferencesHelper.putStringSharedPrefs(PARTICIPANT_ID_KEY, participantId, getApplicationContext());
			// The participant ID becomes the result details in the result broadcast.
			return success(participantId);
		} catch (JSONException | ExecutionException e) {
			Log.e(TAG, "Failure while registering firebaseID.", e);
			return retryFail(e, new HashMap<>(), ACTION_REGISTER);
		} catch (InterruptedException e) {
			Log.e(TAG, "Failure while registering firebaseID, because of Thread interruption.", e);
			Thread.currentThread().interrupt();
			return retryFail(e, new HashMap<>(), ACTION_REGISTER);
		}
	}

	/**
	 * Tasks.await blocks until each Firebase task completes and throws ExecutionException if the
	 * task failed; it must not run on the main thread, and doWork runs off it. Both values are
	 * stored only after both awaits succeed.
	 */
	private Pair<String, String> initializeFirebase() throws ExecutionException, InterruptedException {
		FirebaseApp.initializeApp(getApplicationContext());
		String firebaseId = Tasks.await(FirebaseInstallations.getInstance().getId());

		String firebaseToken = Tasks.await(FirebaseMessaging.getInstance().getToken());

		SharedPreferencesHelper.putStringSharedPrefs(FIREBASE_INSTANCE_ID_KEY, firebaseId, getApplicationContext());
		SharedPreferencesHelper.putStringSharedPrefs(FIREBASE_ID_KEY, firebaseToken, getApplicationContext());

		return new Pair<>(firebaseId, firebaseToken);
	}

	@Override
	protected String getWorkerTag() {
		return TAG;
	}
}
