/*
 * Unregisters the device from push in two stages. The local stage can delete the Firebase token
 * and then clears the stored Firebase and participant ids. The server stage DELETEs the
 * participant, and it runs only after the local stage succeeds. After a successful DELETE, a 404,
 * or no participant id at all, work tagged 'RegParticipantWorker' is cancelled and the worker ends
 * with success().
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.volley.ClientError;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

public class UnregisterParticipantWorker extends AMaxRetryWorker {

    public static final String TAG = "UnregisterParticipantW";

    /**
     * Optional injected instance; null means FirebaseMessaging.getInstance() is used at call time.
     */
    private FirebaseMessaging firebaseMessaging;

    public UnregisterParticipantWorker(Context context, WorkerParameters params) {
        this(context,params,null);
     }

    /**
     * Lets a caller supply its own FirebaseMessaging; the public constructor passes null.
     */
    protected UnregisterParticipantWorker(Context context, WorkerParameters params, FirebaseMessaging firebaseMessaging) {
        super(context, params);
        this.firebaseMessaging = firebaseMessaging;
    }

    @Override
    @NonNull
    public Result doWork() {
        final String projectKey = getInputData().getString("project-key");
        final String url = getInputData().getString("server-url");
        final String apiKey = getInputData().getString("apikey");
        // Taken from input data, not preferences, because offlineUnregister removes the stored
        // participantId before the request is sent.
        final String participantId = getInputData().getString("participantId");
        final boolean deleteFirebaseId = getInputData().getBoolean("deleteFirebaseId", false);

        try {
            if (!offlineUnregister(deleteFirebaseId)) {
                return retryFail(new Throwable("Error deleting firebase token"), new HashMap<>(), "unregisterParticipant");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Failure while handling participant unregistration, because of Thread interruption.", e);
            Thread.currentThread().interrupt();

            return retryFail(e, new HashMap<>(), "unregisterParticipant");
        }

        // There is nothing to delete on the server, so only the local cleanup applies.
        if (participantId == null) {
            cleanUpPushServiceWorkers();
            return success();
        }

        RestClient restClient = new RestClient(url, apiKey);
        try {
            RequestFuture<String> future = restClient.deleteParticipant(participantId, projectKey, deleteFirebaseId, getApplicationContext());
            // A 2xx with an empty body yields an empty string, which is non-null and counts as
            // success.
            if (future.get() != null) {
                cleanUpPushServiceWorkers();
                return success();
            } else {
                return retryFail(new Throwable("Error calling webservice"), new HashMap<>(), "unregisterParticipant");
            }
        } catch (ExecutionException e) {
            // if status code is NotFound, just ignore the whole operation
            if (e.getCause() instanceof ClientError
                    && ((ClientError) e.getCause()).networkResponse.statusCode == 404) {
                Log.d(TAG, "Unregister Participant got NotFound from server, so there is nothing todo.");
                cleanUpPushServiceWorkers();
                return success();
            } else {
                // Any other failure goes to retryFail, including 4xx codes other than 404, server
                // errors and network errors.
                return retryFail(e, new HashMap<>(), "unregisterParticipant");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Failure while handling participant unregistration, because of Thread interruption.", e);
            Thread.currentThread().interrupt();

            return retryFail(e, new HashMap<>(), "unregisterParticipant");
        }
    }

    protected boolean offlineUnregister(boolean deleteFirebaseId) throws InterruptedException {
        // Capacity one: every path puts exactly one value, and take() blocks until it arrives.
        // This turns the asynchronous token deletion into a synchronous result.
        final BlockingQueue<Boolean> queueResult = new ArrayBlockingQueue<>(1);
        if (deleteFirebaseId) {
            getFirebaseMessaging().deleteToken().addOnCompleteListener((t) -> {
                // On failure the preferences are left untouched, so the stored ids remain for a
                // retry.
                if (!t.isSuccessful()) {
                    Log.e(TAG, "Failure while deleteToken from FirebaseMessaging");
                    queueResult.add(Boolean.FALSE);
                } else {
                    Log.i(TAG, "Successfully deleteToken from FirebaseMessaging");
                    SharedPreferencesHelper.resetSharedPrefs(getApplicationContext());
                    queueResult.add(Boolean.TRUE);
                }
            });
        } else {
            Log.i(TAG, "Cleanup shared preferences, without deleting firebase.");
            SharedPreferencesHelper.resetSharedPrefs(getApplicationContext());
            queueResult.add(Boolean.TRUE);
        }

        return queueResult.take();
    }

    private FirebaseMessaging getFirebaseMessaging() {
        return firebaseMessaging == null ? FirebaseMessaging.getInstance() : firebaseMessaging;
    }

    private void cleanUpPushServiceWorkers() {
        // Cancels all queued or running work tagged 'RegParticipantWorker', so no registration
        // runs after the participant has been removed.
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("RegParticipantWorker");
    }

    @Override
    protected String getWorkerTag() {
        return TAG;
    }
}
