/*
 * Base for WorkManager workers that turns an outcome into a WorkManager Result and reports it
 * through local broadcasts. Subclasses call success when done, or retryFail on an error. On an
 * error, WorkManager is asked to retry until the run attempt count reaches MAX_RETRIES (5); then
 * an error intent is broadcast and the work fails. Success and final failure both post the updated
 * WorkManagerResult, but only when the work's input data carries a result ID.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public abstract class AMaxRetryWorker extends Worker {
    private static final String TAG = "AMaxRetryWorker";

    protected AMaxRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    Result success() {
        handleWorkManagerResultCallback(true, null);
        Log.d(TAG, "Result 'success' - successfully finished - " + getWorkerTag());
        return Result.success();
    }

    Result success(String resultDetails) {
        handleWorkManagerResultCallback(true, resultDetails);
        Log.d(TAG, "Result 'success' - successfully finished - " + getWorkerTag());
        return Result.success();
    }

    /**
     * getRunAttemptCount starts at 0, so with MAX_RETRIES 5 the counts 0 to 4 return retry (logged
     * up to "Attempt: 5 of 5"), and the sixth run, with count 5, fails. Only that final failure
     * sends the error and result broadcasts, so a retried run reports nothing.
     */
    Result retryFail(Throwable e, HashMap<String, Object> params, String methodName) {
        if (getRunAttemptCount() >= PushNotificationKeys.MAX_RETRIES) {
            sendErrorIntent(e, params, methodName);
            handleWorkManagerResultCallback(false, "Failure while executing " + methodName);
            Log.w(TAG, "Result 'failure' - failure while handling - " + getWorkerTag());
            return Result.failure();
        } else {
            Log.d(TAG, "Result 'retry' - failure while handling - " + getWorkerTag() + " - going to retry according to policy - Attempt: " + (getRunAttemptCount() + 1) + " of " + PushNotificationKeys.MAX_RETRIES);
            return Result.retry();
        }
    }

    private void sendErrorIntent(Throwable e, HashMap<String, Object> params, String methodName) {
        Intent intent = new Intent(PushNotificationKeys.INTENT_WORKER_ERROR);
        Bundle bundle = new Bundle();
        // An ExecutionException from a Future or Task wraps the real error, so its cause is put in
        // the bundle instead of the wrapper.
        if (e instanceof ExecutionException) {
            bundle.putSerializable(PushNotificationKeys.INTENT_ERROR_THROWABLE, e.getCause());
        } else {
            bundle.putSerializable(PushNotificationKeys.INTENT_ERROR_THROWABLE, e);
        }
        bundle.putSerializable(PushNotificationKeys.INTENT_ERROR_PARAMS, params);
        bundle.putString(PushNotificationKeys.INTENT_ERROR_METHOD_NAME_KEY, methodName);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Decodes the result from the input data with WorkManagerResult.fromString, sets its final
     * state, and broadcasts its string form. A null resultDetails keeps whatever details the
     * decoded result already held. Without a result ID in the input data, nothing is sent.
     */
    protected void handleWorkManagerResultCallback(boolean successful, String resultDetails) {
        String workerResultId = getInputData().getString(PushNotificationKeys.WORK_MANAGER_RESULT_ID);
        if (workerResultId != null) {
            WorkManagerResult workManagerResult = WorkManagerResult.fromString(workerResultId);
            workManagerResult.setWorkManagerFinalState(successful ? WorkManagerResult.STATE.SUCCESS : WorkManagerResult.STATE.FAILURE);
            if (resultDetails != null) {
                workManagerResult.setResultDetails(resultDetails);
            }
            Intent intent = new Intent(PushNotificationKeys.INTENT_WORKER_RESULT);
            Bundle bundle = new Bundle();
            bundle.putString(PushNotificationKeys.WORK_MANAGER_RESULT_ID, workManagerResult.toString());
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Names the subclass in the log lines written by success and retryFail.
     */
    protected abstract String getWorkerTag();
}
