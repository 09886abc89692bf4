/*
 * Robolectric tests that drive the PushNotificationService plugin through the Capacitor bridge in
 * the way the web layer does. Each call returns a callback id, and the test then waits for the
 * numbered answers on that id. A fresh PushServer runs for each test, and the WorkManager work
 * that the plugin enqueues is released step by step with the test driver, so registration and
 * topic changes can be checked on the server. Other tests deliver messages and token renewals
 * straight to FirebasePushMessagingService, or build single workers to check their retry and error
 * reporting.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import at.gv.oe.app.MainActivity;
import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Web;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PushServer;

/** The push plugin's jobs as the web layer calls them, with WorkManager's work run against the push backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    /**
     * The server accepts only this key. Registering with any other key fails, as
     * wrongApiKeyIsAnsweredByOnErrorWithTheMethodName checks.
     */
    private static final String API_KEY = "push-api-key";
    private Application app;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServer(API_KEY).start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The work database and the Firebase instances are reset so that no state carries over
        // into the next test.
        WorkManagerTestInitHelper.closeWorkDatabase();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The arguments are passed to the plugin as a JSON array, and the returned string is the
     * callback id that answer and Web.cordovaAnswers look up.
     */
    private static String exec(Bridge bridge, String action, Object... args) throws Exception {
        return Web.exec(bridge, "PushNotificationService", action, new JSONArray(Arrays.asList(args)));
    }

    /**
     * Waits up to 20 seconds for the n-th answer on the callback id, so that n = 2 reads the
     * second message of a callback that is kept open.
     */
    private static Web.CordovaResult answer(String callbackId, int n) throws Exception {
        return Web.cordovaAnswer(callbackId, n, 20_000);
    }

    /** Sets the backend as the web layer does, then registers; returns the callback id of register. */
    private String register(Bridge bridge, String apiKey) throws Exception {
        exec(bridge, "setServerUrl", server.url());
        exec(bridge, "setApiKey", apiKey);
        exec(bridge, "setProjectKey", "oe-app");
        exec(bridge, "setPnsAllowed", true);
        return exec(bridge, "register");
    }

    /** Runs the enqueued work as WorkManager would with the network up and each backoff over, until done holds. */
    private void runWork(Callable<Boolean> done) throws Exception {
        // Work enqueued later, such as a retry or chained work, is released on a later round of
        // the wait, because every round queries the ENQUEUED work again.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        Web.await(() -> {
            try {
                for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                    driver.setAllConstraintsMet(work.getId());
                    driver.setInitialDelayMet(work.getId());
                }
                return done.call();
            } catch (Exception e) {
                // Checked exceptions from the query or the condition are rethrown unchecked so
                // that they can escape the lambda.
                throw new AssertionError(e);
            }
        }, 20_000);
    }

    @Test
    public void startInitThenGetNativePushIdAnswerTheToken() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // startInit answers once with the push token, and the later getNativePushId must
            // answer with the same string.
            Web.CordovaResult init = answer(exec(bridge, "startInit"), 1);
            assertTrue(init.success);
            String token = (String) init.message;
            assertFalse(token.isEmpty());
            assertEquals(token, answer(exec(bridge, "getNativePushId"), 1).message);
        }
    }

    @Test
    public void registerCreatesTheParticipantAndAnswersItsId() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // The listener is attached before register so that it hears the new participant id.
            String registered = exec(bridge, "onParticipantRegistered");
            String register = register(bridge, API_KEY);
            // The register callback gets its answer only after the enqueued work has reached the
            // backend.
            runWork(() -> !Web.cordovaAnswers(register).isEmpty());
            String participantId = (String) answer(register, 1).message;

            PushServer.Participant participant = server.participant(participantId);
            assertEquals("oe-app", participant.projectKey);
            // The participant stores both the Firebase installation id and the push token, checked
            // here against FirebaseInstallations and against getNativePushId.
            assertEquals(FirebaseInstallations.getInstance().getId().getResult(), participant.firebaseInstanceId);
            assertEquals(answer(exec(bridge, "getNativePushId"), 1).message, participant.firebaseId);
            assertEquals(participantId, answer(exec(bridge, "getUUID"), 1).message);
            Web.CordovaResult heard = answer(registered, 1);
            assertEquals(participantId, heard.message);
            // keep shows that the listener stays open for later answers.
            assertTrue(heard.keep);
        }
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheParticipantsTopics() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            String register = register(bridge, API_KEY);
            runWork(() -> !Web.cordovaAnswers(register).isEmpty());
            // The topics set is read once here and polled by the waits below.
            Set<String> topics = server.participant((String) answer(register, 1).message).topics;

            // Three topics are subscribed. Removing weather leaves 2, and the query news* removes
            // news and news-vienna, which empties the set.
            exec(bridge, "subscribeToTopic", new JSONArray(List.of("news", "news-vienna", "weather")));
            runWork(() -> topics.size() == 3);
            exec(bridge, "unsubscribeFromTopics", new JSONArray(List.of("weather")));
            runWork(() -> topics.size() == 2);
            exec(bridge, "unsubscribeFromTopicsByQuery", "news*");
            runWork(topics::isEmpty);
        }
    }

    @Test
    public void unregisterParticipantDeletesItOnTheBackendAndClearsTheId() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            String register = register(bridge, API_KEY);
            runWork(() -> !Web.cordovaAnswers(register).isEmpty());
            String participantId = (String) answer(register, 1).message;
            // The listener is attached after registration, and only its second answer is checked,
            // which has to be empty once unregistering has finished.
            String registered = exec(bridge, "onParticipantRegistered");

            String unregister = exec(bridge, "unregisterParticipant");
            runWork(() -> !Web.cordovaAnswers(unregister).isEmpty());
            assertTrue(answer(unregister, 1).success);
            assertNull(server.participant(participantId));
            // After unregistering, getUUID answers with an empty string rather than the old id.
            assertEquals("", answer(exec(bridge, "getUUID"), 1).message);
            assertEquals("", answer(registered, 2).message);
        }
    }

    @Test
    public void unregisterCancelsARegistrationStillWaitingForTheNetwork() throws Exception {
        // Register is called without running its work, so registerParticipantWorker stays enqueued
        // as if the network were down.
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            register(bridge, API_KEY);
            String unregister = exec(bridge, "unregisterParticipant");
            WorkManager workManager = WorkManager.getInstance(app);
            // Only the unique unregister work is released, so the registration can only end by
            // being cancelled.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(
                    workManager.getWorkInfosForUniqueWork("UnregisterParticipantW").get().get(0).getId());
            answer(unregister, 1);
            Web.await(() -> {
                try {
                    return workManager.getWorkInfosForUniqueWork("registerParticipantWorker").get().get(0).getState() == WorkInfo.State.CANCELLED;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 20_000);
        }
    }

    @Test
    public void deliveredMessageIsNotifiedWithItsActionsAndReachesTheListeners() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // Both listeners are attached before the message arrives so that its delivery and the
            // later action tap are reported to them.
            String received = exec(bridge, "onNotificationReceived");
            String action = exec(bridge, "onNotificationAction");

            // as Google Play services hands a message to the app's messaging service
            Robolectric.setupService(FirebasePushMessagingService.class).handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("google.message_id", "m-1").putExtra("from", "000000000000")
                    .putExtra("title", "Neues Dokument").putExtra("body", "Bitte signieren").putExtra("priority", "high")
                    .putExtra("actions", "{\"sign\":\"Signieren\",\"later\":\"Später\"}").putExtra("documentId", "42"));

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // A message with priority high is expected on the high_importance channel.
            assertEquals("high_importance", notification.getChannelId());
            assertEquals("Neues Dokument", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Bitte signieren", notification.extras.getString(Notification.EXTRA_TEXT));
            // The notification's buttons follow the order of the entries in the actions JSON.
            assertEquals("Signieren", notification.actions[0].title.toString());
            assertEquals("Später", notification.actions[1].title.toString());

            // Data fields other than title and body arrive in the payload's additionalData.
            JSONObject payload = answer(received, 1).json().getJSONObject("notification").getJSONObject("payload");
            assertEquals("Neues Dokument", payload.getString("title"));
            assertEquals("Bitte signieren", payload.getString("body"));
            assertEquals("42", payload.getJSONObject("additionalData").getString("documentId"));

            // The first button's saved intent is handed to the activity as a new intent, as a tap
            // would do. It must report actionId sign and remove the notification.
            c.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
            assertEquals("sign", answer(action, 1).json().getString("actionId"));
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void aTokenRenewedWhileNoScreenIsOpenReachesTheBackendOnTheNextResume() throws Exception {
        String participantId;
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            String register = register(c.get().getBridge(), API_KEY);
            runWork(() -> !Web.cordovaAnswers(register).isEmpty());
            participantId = (String) answer(register, 1).message;
        }
        // The new token arrives after the first activity has closed and before the next one
        // starts.
        Robolectric.setupService(FirebasePushMessagingService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "renewed-token"));
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            // An answered getUUID shows that the plugin is running before the pause and resume.
            answer(exec(c.get().getBridge(), "getUUID"), 1);
            // The resume is what sends the renewed token, and the wait ends when the backend
            // participant holds it.
            c.pause().resume();
            runWork(() -> "renewed-token".equals(server.participant(participantId).firebaseId));
        }
    }

    @Test
    public void wrongApiKeyIsAnsweredByOnErrorWithTheMethodName() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // The onError listener must get a JSON object whose method names the failed call, and
            // the register callback itself fails with a fixed message.
            String errors = exec(bridge, "onError");
            String register = register(bridge, "wrong-key");
            runWork(() -> !Web.cordovaAnswers(errors).isEmpty());
            assertEquals("register", answer(errors, 1).json().getString("method"));
            Web.CordovaResult failed = answer(register, 1);
            assertFalse(failed.success);
            assertEquals("Failure while executing register", failed.message);
        }
    }

    @Test
    public void aMaxRetryWorkerRetriesUntilTheFifthRetryThenFailsAndReportsTheError() throws Exception {
        // A one-element array lets the anonymous receiver store the reported method name.
        String[] reported = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = intent.getStringExtra(PushNotificationKeys.INTENT_ERROR_METHOD_NAME_KEY);
            }
        }, new IntentFilter(PushNotificationKeys.INTENT_WORKER_ERROR));
        // The worker is built directly, with no input data, so the test itself sets the attempt
        // count.
        TestListenableWorkerBuilder<UnsubscribeTopicQueryWorker> worker = TestListenableWorkerBuilder.from(app, UnsubscribeTopicQueryWorker.class);

        // One attempt below MAX_RETRIES still answers retry and reports nothing. Idling the main
        // looper delivers any local broadcast that is pending.
        assertEquals(ListenableWorker.Result.retry(), ((Worker) worker.setRunAttemptCount(PushNotificationKeys.MAX_RETRIES - 1).build()).doWork());
        shadowOf(app.getMainLooper()).idle();
        assertNull(reported[0]);
        // At MAX_RETRIES the worker gives up with failure and broadcasts its method name.
        assertEquals(ListenableWorker.Result.failure(), ((Worker) worker.setRunAttemptCount(PushNotificationKeys.MAX_RETRIES).build()).doWork());
        shadowOf(app.getMainLooper()).idle();
        assertEquals("unsubscribeFromTopicsByQuery", reported[0]);
    }

    /** When deleting the token fails, unregistering is retried and does not report success. */
    @Test
    public void unregisterWhoseTokenDeletionFailsIsRetried() throws Exception {
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, UnregisterParticipantWorker.class)
                .setInputData(new Data.Builder().putBoolean("deleteFirebaseId", true).build())
                .setWorkerFactory(new WorkerFactory() {
                    @Override
                    public ListenableWorker createWorker(Context context, String name, WorkerParameters params) {
                        return new UnregisterParticipantWorker(context, params) {
                            @Override
                            protected boolean offlineUnregister(boolean deleteFirebaseId) {
                                return false;
                            }
                        };
                    }
                }).build();
        assertEquals(ListenableWorker.Result.retry(), ((Worker) worker).doWork());
    }
}
