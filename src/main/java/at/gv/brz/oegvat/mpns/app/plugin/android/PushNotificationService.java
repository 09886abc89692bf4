/*
 * Connects a Cordova JavaScript layer to Firebase Cloud Messaging and to WorkManager jobs that
 * talk to a push server. execute dispatches action names: some store settings in the
 * "brz-pns-plugin" preferences, some enqueue workers whose input is built from those stored
 * settings, and some keep callback contexts open to be fed later. Local broadcasts for received
 * messages, new tokens, worker errors and worker results reach four receivers registered in
 * initialize and unregistered in onDestroy. A worker result finds its JavaScript callback through
 * a map keyed by the WorkManagerResult id created when the job was enqueued, and static flags
 * track foreground state for isInForeground.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends CordovaPlugin {
	private static final String TAG = "PushNotificationService";
	/**
	 * Set by initialize; the lifecycle methods and the message receiver only touch or read the
	 * static flags once this is non-null.
	 */
	private static PushNotificationService INSTANCE;
	/**
	 * True after onPause, false after onResume; combined with IS_RUNNING in isInForeground.
	 */
	private static boolean IS_BACKGROUND;
	/**
	 * True after onResume, onPause or any execute call, false after onDestroy.
	 */
	private static boolean IS_RUNNING;
	/**
	 * Set when onNewIntent sees an "action" extra, cleared again by onPause and onDestroy, and
	 * reported by isLastAppStartBecauseOfPushTap.
	 */
	private static boolean LAST_APP_START_BECAUSE_OF_PUSH_TAP = false;
	/**
	 * Listeners for received messages; results are sent with keepCallback and entries are never
	 * removed, so registering twice delivers every message twice.
	 */
	private List<CallbackContext> callbackContexts = new ArrayList<>();
	private List<CallbackContext> actionCallbacks = new ArrayList<>();

	private List<CallbackContext> errorCallbacks = new ArrayList<>();

	private List<CallbackContext> registeredCallbacks = new ArrayList<>();

	/**
	 * The intent that started the activity, captured in initialize and replayed once to the first
	 * onNotificationAction listener.
	 */
	private Intent lastIntent;

	/**
	 * Maps a WorkManagerResult id to the callback waiting for that job; filled when register or
	 * unregister work is enqueued and emptied entry by entry in handleWorkManagerCallback.
	 */
	private Map<String, CallbackContext> workManagerCallbackContextHolder = new HashMap<>();
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds a payload for a message arriving as a local broadcast; wasTapped and
			// displayType are fixed here because this path is never the result of a tap.
			RemoteMessage remoteMessage = intent.getParcelableExtra("at.gv.oegvat.mpns.app.plugin.android.MESSAGE_EXTRA");
			try {
				JSONObject jsonPayload = new JSONObject();
				jsonPayload.put("wasTapped", false);
				jsonPayload.put("displayType", "none");
				jsonPayload.put("rawNotification", getRemoteMessageJson(remoteMessage));
				jsonPayload.put("notification", getNotificationJson(remoteMessage));
				// Defaults to true when no plugin instance has been initialized; otherwise mirrors
				// IS_BACKGROUND at the moment the broadcast arrives.
				boolean isBackgroundReceived = true;
				if (INSTANCE != null) {
					isBackgroundReceived = IS_BACKGROUND;
				}
				jsonPayload.put("backgroundReceived", isBackgroundReceived);
				for (CallbackContext cc : callbackContexts) {
					// A fresh result per listener, kept open so the same JavaScript callback keeps
					// receiving later messages.
					PluginResult result = new PluginResult(PluginResult.Status.OK, jsonPayload);
					result.setKeepCallback(true);
					cc.sendPluginResult(result);
				}
			} catch (JSONException e) {
				// On a JSON failure only a log line is written and no listener hears about the
				// message.
				Log.e(TAG, "Error receiving message", e);
			}
		}
	};

	private BroadcastReceiver newTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's extras are not read; updateToken sends whatever token is currently
			// stored under "firebase-id".
			updateToken();
		}
	};

	private BroadcastReceiver workerResultReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is a serialized WorkManagerResult; a missing extra arrives as null and is
			// ignored by handleWorkManagerCallback.
			String stringWorkManagerResult = intent.getStringExtra("at.gv.brz.oegvat.mpns.app.plugin.android.WorkManagerResult_ID");
			handleWorkManagerCallback(stringWorkManagerResult);
		}
	};

	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns a worker failure into an OK result for every onError listener, with errorType,
			// message, method and params; ERROR status is used only when the JSON itself cannot be
			// built.
			String methodName = intent.getStringExtra("methodName");
			HashMap<String, Object> parameters = (HashMap<String, Object>) intent.getSerializableExtra("params");
			Throwable throwable = (Throwable) intent.getSerializableExtra("throwable");
			JSONObject jsonObject = new JSONObject();
			PluginResult result;
			try {

				// Class.toString gives the form "class " plus the fully qualified name, e.g.
				// "class java.io.IOException".
				jsonObject.put("errorType", throwable.getClass().toString());
				jsonObject.put("message", throwable.getLocalizedMessage());
				jsonObject.put("method", methodName);
				JSONArray jsonArray = new JSONArray();

				// Each parameter becomes a name/value object, so {"topic": "news"} turns into
				// [{"name": "topic", "value": "news"}].
				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", entry.getKey());
					parameter.put("value", entry.getValue());
					jsonArray.put(parameter);
				}
				jsonObject.put("params", jsonArray);

				result = new PluginResult(PluginResult.Status.OK, jsonObject);
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.ERROR, "Error obtaining error code");
			}

			// Applied to both the OK and the ERROR result so the listeners stay registered either
			// way.
			result.setKeepCallback(true);
			for (CallbackContext cc : errorCallbacks) {
				cc.sendPluginResult(result);
			}
		}
	};

	/**
	 * Held in a field so onDestroy can unregister the very same instance; SharedPreferences keeps
	 * only weak references to its listeners, so an unreferenced lambda could be collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener   changeListener;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Captured first so the tap that launched the app can be replayed once JavaScript
		// registers for actions.
		this.lastIntent = cordova.getActivity().getIntent();
		INSTANCE = this;
		// The action strings must match the ones the senders broadcast exactly, or the receiver
		// never fires.
		LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(messageReceiver, new IntentFilter("at.gv.oegvat.mpns.app.plugin.android.MESSAGE_RECEIVED"));
		LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(newTokenReceiver, new IntentFilter("at.gv.oegvat.mpns.app.plugin.android.NEW_TOKEN"));
		LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(errorReceiver, new IntentFilter("at.gv.oegvat.mpns.app.plugin.android.WORKER_ERROR"));
		LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(workerResultReceiver, new IntentFilter( "at.gv.oegvat.mpns.app.plugin.android.WORKER_RESULT"));

		Log.d(TAG, "Initializing PushMessaging plugin");

		// Every method in this class uses the same "brz-pns-plugin" file.
		final SharedPreferences sharedPreferences = this.cordova.getContext().getApplicationContext().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);

		//Here we listen on a change of participant id value in the Shared Prefs
		//When it changes, we call the cordova context callback for it
		changeListener = (sharedPreferences1, key) -> {
			// Only participantId changes are forwarded; every onParticipantRegistered listener
			// gets the new value and stays registered.
			if (key.equalsIgnoreCase("participantId")){
				// If the key was removed, the default makes listeners receive an empty string.
				String participantId = SharedPreferencesHelper.getStringSharedPrefs("participantId", "", cordova.getActivity().getApplicationContext());
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, participantId);
				pluginResult.setKeepCallback(true);
				for (CallbackContext cc: registeredCallbacks ) {
					cc.sendPluginResult(pluginResult);
				}
			}
		};

		//Register the listener
		sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		if (INSTANCE != null) {
			IS_BACKGROUND = false;
			IS_RUNNING = true;
		}

		// The token is re-sent to the server on each resume while the should_update_token
		// preference is true.
		if (shouldUpdateToken()) {
			updateToken();
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		if (INSTANCE != null) {
			IS_BACKGROUND = true;
			IS_RUNNING = true;
			// Clearing the tap flag here means a later resume without a tap does not report a
			// push-tap start.
			LAST_APP_START_BECAUSE_OF_PUSH_TAP = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A plugin of a destroyed activity would go on taking title and body out of each message.
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(cordova.getContext());
		broadcasts.unregisterReceiver(messageReceiver);
		broadcasts.unregisterReceiver(newTokenReceiver);
		broadcasts.unregisterReceiver(errorReceiver);
		broadcasts.unregisterReceiver(workerResultReceiver);
		this.cordova.getContext().getApplicationContext().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(changeListener);
		if (INSTANCE != null) {
			// With IS_RUNNING false, isInForeground returns false until the next resume or
			// execute.
			IS_RUNNING = false;
			LAST_APP_START_BECAUSE_OF_PUSH_TAP = false;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The action and notificationId extras are handled independently, so one intent can both
		// notify listeners and dismiss a notification.
		if (intent.hasExtra("action")) {
			JSONObject localNotification = new JSONObject();
			// Without a message extra, or if conversion fails, listeners receive an empty
			// notification object alongside the actionId.
			if (intent.hasExtra("at.gv.oegvat.mpns.app.plugin.android.MESSAGE_EXTRA")) {
				RemoteMessage remoteMessage = intent.getParcelableExtra("at.gv.oegvat.mpns.app.plugin.android.MESSAGE_EXTRA");
				try {
					localNotification = getNotificationJson(remoteMessage);
				} catch (JSONException e) {
					Log.e(TAG, "Error wrapping notification", e);
				}
			}
			JSONObject actionObject = new JSONObject();
			try {
				actionObject.put("actionId", intent.getStringExtra("action"));
				actionObject.put("notification", localNotification);
			} catch (JSONException e) {
				Log.e(TAG, "Error wrapping result object", e);
			}
			// Set before the listeners are called, so a listener asking
			// isLastAppStartBecauseOfPushTap right away already sees true.
			LAST_APP_START_BECAUSE_OF_PUSH_TAP = true;
			Log.i(TAG, "PNS_onNotificationAction going to notify registered observer.");
			for (CallbackContext cc : actionCallbacks) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, actionObject);
				result.setKeepCallback(true);
				cc.sendPluginResult(result);
			}
		}
		if (intent.hasExtra("notificationId")) {
			NotificationManager manager = (NotificationManager) this.cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the shown notification; 0 is used when the extra is present but not an int.
			manager.cancel(intent.getIntExtra("notificationId", 0));
		}
	}

	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "Executing action " + action);
		if (INSTANCE!= null) {
			IS_RUNNING = true;
		}
		if (action.equalsIgnoreCase("startInit")) {
			this.initializeFirebase(callbackContext);
		} else if (action.equalsIgnoreCase("setServerUrl")) {
			setServerUrlSharedPrefs(data.getString(0));
		} else if (action.equalsIgnoreCase("register")){
			registerParticipant(callbackContext);
		} else if (action.equalsIgnoreCase("getUUID")){
			getParticipantId(callbackContext);
		} else if (action.equalsIgnoreCase("subscribeToTopic")) {
			subscribeToTopics(data.getJSONArray(0));
		} else if (action.equalsIgnoreCase("unregisterParticipant")) {
			// Without an argument the Firebase id is kept, i.e. false is passed on.
			boolean deleteFirebaseId = false;
			if (data.length() > 0) {
				deleteFirebaseId = data.getBoolean(0);
			}
			unregisterParticipant(callbackContext, deleteFirebaseId);
		} else if (action.equalsIgnoreCase("unsubscribeFromTopicsByQuery")) {
			unsubscribeFromTopicsQuery(data.getString(0));
		} else if (action.equalsIgnoreCase("unsubscribeFromTopics")) {
			unsubscribeFromTopics(data.getJSONArray(0));
		} else if (action.equalsIgnoreCase("subscribeToDefaultTopics")) {
			subscribeToDefaultTopics(data.getJSONArray(0));
		} else if (action.equalsIgnoreCase("unsubscribeFromDefaultTopics")) {
			unsubscribeToDefaultTopics(data.getJSONArray(0));
		} else if (action.equalsIgnoreCase("onNotificationReceived")) {
			callbackContexts.add(callbackContext);
		} else if (action.equalsIgnoreCase("onNotificationAction")) {
			actionCallbacks.add(callbackContext);
			// replay the action carried by the intent that launched the activity
			if (lastIntent != null) {
				onNewIntent(lastIntent);
				lastIntent = null;
			}
		} else if (action.equalsIgnoreCase("enablePushNotifications")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Special enabling of push notifications is only needed on ios"));
		} else if (action.equalsIgnoreCase("getNativePushId")) {
			getNativePushId(callbackContext);
		} else if (action.equalsIgnoreCase("hasPermission")) {
			isPushEnabled(callbackContext);
		} else if (action.equalsIgnoreCase("setApiKey")) {
			setApiKey(data.getString(0));
		}else if (action.equalsIgnoreCase("setProjectKey")) {
			setProjectKeySharedPrefs(data.getString(0));
		} else if (action.equalsIgnoreCase("onError")) {
			errorCallbacks.add(callbackContext);
		} else if (action.equalsIgnoreCase("setPnsAllowed")) {
			SharedPreferencesHelper.putBoolSharedPrefs("pnsAllowed", data.getBoolean(0), this.cordova.getActivity().getApplicationContext());
		} else if (action.equalsIgnoreCase("onParticipantRegistered")) {
			processRegisteredCallback(callbackContext);
		} else if (action.equalsIgnoreCase("isLastAppStartBecauseOfPushTap")){
			isLastAppStartBecauseOfPushTap(callbackContext);
		}

		return true;
	}

	/**
	 * Sends the stored id at once if one exists, then keeps the callback so changeListener can
	 * push later changes; with no id yet it only waits.
	 */
	private void processRegisteredCallback(CallbackContext callbackContext) {
		String participantId = SharedPreferencesHelper.getStringSharedPrefs("participantId", "", this.cordova.getActivity().getApplicationContext());
		if (!participantId.isEmpty()){
			PluginResult result = new PluginResult(PluginResult.Status.OK, participantId);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}

		this.registeredCallbacks.add(callbackContext);
	}

	private void isPushEnabled(CallbackContext callbackContext){
		boolean enabled;
		// From Android O on, the two channels are checked; app-wide notification settings are
		// checked on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) this.cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel defaultChannel = notificationManager.getNotificationChannel("default");
			NotificationChannel highImportanceChannel = notificationManager.getNotificationChannel("high_importance");

			// disabled only when both channels exist and both are muted
			enabled = true;
			// A missing channel never disables; e.g. "default" muted and "high_importance" absent
			// still yields true if app notifications are on.
			if (defaultChannel != null && highImportanceChannel != null
					&& defaultChannel.getImportance() == NotificationManager.IMPORTANCE_NONE
					&& highImportanceChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				enabled = false;
			}

			//Check if the application Notifications don't show up
			if (!NotificationManagerCompat.from(this.cordova.getContext()).areNotificationsEnabled()) {
				enabled = false;
			}
		} else  {
			enabled = NotificationManagerCompat.from(this.cordova.getContext()).areNotificationsEnabled();
		}
		finalizeCordovaCallback(callbackContext, PluginResult.Status.OK, enabled, false);
	}

	private void isLastAppStartBecauseOfPushTap(CallbackContext callbackContext){
		Log.i(TAG, "+PNS_isLastAppStartBecauseOfPushTap - result: "+LAST_APP_START_BECAUSE_OF_PUSH_TAP);
		finalizeCordovaCallback(callbackContext, PluginResult.Status.OK, LAST_APP_START_BECAUSE_OF_PUSH_TAP, false);
	}
	/**
	 * Answers from the cached token when present; otherwise initializeFirebase fetches it and
	 * answers the same callback with the token or an error.
	 */
	private void getNativePushId(CallbackContext callbackContext) {
		SharedPreferences sp = this.cordova.getActivity().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		String token = sp.getString("firebase-id", null);
		// in case this gets called before initializeFirebase, we initialize it here
		if (token == null) {
			initializeFirebase(callbackContext);
		} else {
			PluginResult result = new PluginResult(PluginResult.Status.OK, token);
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
		}
	}

	/**
	 * Not unique work, so each call queues its own job; retries back off exponentially from 3
	 * seconds and wait for a network connection.
	 */
	private void updateToken() {
		Data.Builder builder = buildDefaultData();
		builder.putString("firebaseToken", getStringSharedPrefs("firebase-id", null));
		OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(UpdateParticipantWorker.class)
				.setInputData(builder.build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3000, TimeUnit.MILLISECONDS)
				.setConstraints(buildDefaultConstraints())
				.build();

		WorkManager.getInstance(this.cordova.getContext()).enqueue(otwr);
	}

	private void unregisterParticipant(final CallbackContext callbackContext, boolean deleteFirebase) {
		WorkManagerResult callbackObjectHolder =  new WorkManagerResult();
		// The entry must exist before the job runs so the worker's result broadcast can find this
		// callback.
		workManagerCallbackContextHolder.put(callbackObjectHolder.getId(), callbackContext);

		Data.Builder builder = buildDefaultData();
		builder.putBoolean("deleteFirebaseId", deleteFirebase);
		builder.putString("participantId", SharedPreferencesHelper.getStringSharedPrefs("participantId",
				null, this.cordova.getActivity().getApplicationContext()));
		// The worker is expected to report back on WORKER_RESULT with this id, which
		// handleWorkManagerCallback parses.
		builder.putString("at.gv.brz.oegvat.mpns.app.plugin.android.WorkManagerResult_ID", callbackObjectHolder.toString());

		OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(UnregisterParticipantWorker.class)
				.setInputData(builder.build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3000, TimeUnit.MILLISECONDS)
				.setConstraints(buildDefaultConstraints())
				.build();
		// KEEP means a second call while an "UnregisterParticipantW" job is still pending is
		// dropped by WorkManager.
		WorkManager.getInstance(cordova.getContext()).enqueueUniqueWork("UnregisterParticipantW", ExistingWorkPolicy.KEEP, otwr);

	}

	/**
	 * Talks to Firebase directly rather than through a worker; the returned tasks are ignored, so
	 * no failure is reported.
	 */
	private void unsubscribeToDefaultTopics(JSONArray data) throws JSONException {
		for (int i = 0; i < data.length(); i++) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(data.getString(i));
		}
	}

	private void subscribeToDefaultTopics(JSONArray data) throws JSONException {
		for (int i = 0; i < data.length(); i++) {
			FirebaseMessaging.getInstance().subscribeToTopic(data.getString(i));
		}
	}

	/**
	 * One non-unique job carrying the query string alongside the default server settings.
	 */
	private void unsubscribeFromTopicsQuery(String topicQuery) {
		Data.Builder builder = buildDefaultData();
		builder.putString("topicQuery", topicQuery);

		OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(UnsubscribeTopicQueryWorker.class)
				.setInputData(builder.build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3000, TimeUnit.MILLISECONDS)
				.setConstraints(buildDefaultConstraints())
				.build();

		WorkManager.getInstance(this.cordova.getContext()).enqueue(otwr);
	}

	/**
	 * One independent job per topic, all enqueued in a single call; a failing topic does not
	 * affect the others.
	 */
	private void unsubscribeFromTopics(JSONArray jsonArray) throws JSONException {
		List<OneTimeWorkRequest> workRequestList = new ArrayList<>();
		for (int i =0; i < jsonArray.length(); i++) {
			workRequestList.add(topicWorkRequest(jsonArray.getString(i), false));
		}
		WorkManager wm = WorkManager.getInstance(this.cordova.getContext());
		wm.enqueue(workRequestList);
	}

	private void subscribeToTopics(JSONArray jsonArray) throws JSONException {
		List<OneTimeWorkRequest> workRequestList = new ArrayList<>();
		for (int i =0; i < jsonArray.length(); i++) {
			workRequestList.add(topicWorkRequest(jsonArray.getString(i), true));
		}
		WorkManager wm = WorkManager.getInstance(this.cordova.getContext());
		wm.enqueue(workRequestList);
	}

	private void getParticipantId(CallbackContext callbackContext) {
		String uuid = getSharedPrefsUuid();
		// An empty string stands for "no participant registered yet".
		PluginResult result = new PluginResult(PluginResult.Status.OK, uuid == null ? "" : uuid);
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);
	}

	private String getSharedPrefsUuid() {
		//return the sp.getString here based on participantId
		return getStringSharedPrefs("participantId", null);
	}

	/**
	 * REPLACE cancels a pending registration job of the same name; the request is built first so
	 * its callback is already in the map when the job runs.
	 */
	private void registerParticipant(final CallbackContext callbackContext) {
		//This will replace any enqueued works with the name
		WorkManager.getInstance(this.cordova.getContext()).enqueueUniqueWork("registerParticipantWorker", ExistingWorkPolicy.REPLACE, registerParticipantRequest(callbackContext));
	}


	/**
	 * Fetches the FCM token and stores it under "firebase-id", where getNativePushId and
	 * updateToken read it.
	 */
	private void initializeFirebase(final CallbackContext callbackContext) {
		FirebaseApp.initializeApp(this.cordova.getActivity());
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						// A failed task or a null token both answer with ERROR and leave the
						// stored token unchanged.
						if (!task.isSuccessful() || task.getResult() == null) {
							Log.w(TAG, "getInstanceId failed", task.getException());
							PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Unable to initialize Firebase");
							result.setKeepCallback(false);
							callbackContext.sendPluginResult(result);
							return;
						}
						String token = task.getResult();
						putStringSharedPrefs("firebase-id", token);
						if (callbackContext != null) {
							PluginResult result = new PluginResult(PluginResult.Status.OK, token);
							result.setKeepCallback(false);
							callbackContext.sendPluginResult(result);
						}
					}
				});
	}

	/**
	 * Produces {"payload": {"notificationId", "title", "body", "additionalData"}}, with the
	 * collapse key as id and title and body read from the data map rather than the notification
	 * block.
	 */
	private JSONObject getNotificationJson(RemoteMessage remoteMessage) throws JSONException {
		JSONObject response = new JSONObject();
		JSONObject payload = new JSONObject();
		Map parameters;
		String eData;

		//Notification ID
		eData = remoteMessage.getCollapseKey();
		payload.put("notificationId",  eData);

		//title
		eData = remoteMessage.getData().get("title");
		// JSONObject.put with a null value removes the key, so a message without a title has no
		// "title" field.
		payload.put("title",  eData);

		//body
		eData = remoteMessage.getData().get("body");
		payload.put("body",  eData);

		//additional data
		parameters = remoteMessage.getData();
		// Title and body are taken out so they do not appear a second time; e.g. data {"title":
		// "Hi", "body": "Text", "url": "x"} leaves additionalData {"url": "x"}.
		parameters.remove("title");
		parameters.remove("body");

		JSONObject additionalDataNode = new JSONObject();
		for (Object key : parameters.keySet()) {
			// FCM data values are strings, so the cast holds for every entry.
			eData = (String) parameters.get(key);
			additionalDataNode.put((String) key, eData);
		}

		payload.put("additionalData", additionalDataNode);

		response.put("payload", payload);
		return  response;
	}

	/**
	 * Copies the message's metadata, its notification block when present, and the whole data map
	 * into one object; null-valued fields are left out by JSONObject.put.
	 */
	private JSONObject getRemoteMessageJson(RemoteMessage remoteMessage) throws JSONException {
		JSONObject remoteMessageJson = new JSONObject();
		remoteMessageJson.put("collapsedKey", remoteMessage.getCollapseKey());
		remoteMessageJson.put("from", remoteMessage.getFrom());
		remoteMessageJson.put("messageId", remoteMessage.getMessageId());
		remoteMessageJson.put("messageType", remoteMessage.getMessageType());
		remoteMessageJson.put("originalPriority", remoteMessage.getOriginalPriority());
		remoteMessageJson.put("priority", remoteMessage.getPriority());
		remoteMessageJson.put("sentTime", remoteMessage.getSentTime());
		remoteMessageJson.put("to", remoteMessage.getTo());
		remoteMessageJson.put("ttl", remoteMessage.getTtl());
		// Data-only messages carry no notification block, so "notification" is omitted for them.
		if (remoteMessage.getNotification() != null) {
			RemoteMessage.Notification notificationData = remoteMessage.getNotification();
			JSONObject notification = new JSONObject();
			notification.put("body", notificationData.getBody());
			notification.put("bodyLocalizationKey", notificationData.getBodyLocalizationKey());
			notification.put("channelId", notificationData.getChannelId());
			notification.put("clickAction", notificationData.getClickAction());
			notification.put("color", notificationData.getColor());
			notification.put("icon", notificationData.getIcon());
			notification.put("imageUrl", notificationData.getImageUrl());
			notification.put("link", notificationData.getLink());
			notification.put("sound", notificationData.getSound());
			notification.put("tag", notificationData.getTag());
			notification.put("title", notificationData.getTitle());
			notification.put("localizationKey", notificationData.getTitleLocalizationKey());
			remoteMessageJson.put("notification", notification);
		}
		JSONObject data = new JSONObject();
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		remoteMessageJson.put("data", data);
		return remoteMessageJson;
	}

	private void setProjectKeySharedPrefs(String projectKey){
		putStringSharedPrefs("project-key", projectKey);
	}

	private void  setServerUrlSharedPrefs(String serverUrl) {
		putStringSharedPrefs("server-url", serverUrl);
	}

	private void putStringSharedPrefs(String key, String value) {
		SharedPreferences.Editor editor = this.cordova.getActivity().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE).edit();
		// apply writes to disk asynchronously but updates the in-memory values immediately, so
		// later reads in this process already see the new value.
		editor.putString(key, value);
		editor.apply();
	}

	private String getStringSharedPrefs(String key, String defaultValue) {
		SharedPreferences sp = this.cordova.getActivity().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	private boolean shouldUpdateToken() {
		SharedPreferences sp = this.cordova.getActivity().getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		// False when the flag was never written.
		return sp.getBoolean("should_update_token", false);
	}

	private void setApiKey(String apiKey){
		putStringSharedPrefs("apikey", apiKey);
	}

	/**
	 * Sends a boolean result; keepCallback false closes the JavaScript callback after this single
	 * answer.
	 */
	private void finalizeCordovaCallback(CallbackContext callbackContext, PluginResult.Status status, boolean result, boolean keepCallback) {
		PluginResult pluginResult = new PluginResult(status, result);
		pluginResult.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * Every worker receives project-key, apikey and server-url as they are stored when the job is
	 * enqueued; later changes do not reach jobs already queued.
	 */
	private Data.Builder buildDefaultData() {
		return new Data.Builder().putString("project-key", getStringSharedPrefs("project-key", null))
				.putString("apikey", getStringSharedPrefs("apikey", null))
				.putString("server-url", getStringSharedPrefs("server-url", null));
	}

	/**
	 * Jobs wait until any network connection is available.
	 */
	private Constraints buildDefaultConstraints() {
		return new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
	}

	private OneTimeWorkRequest registerParticipantRequest(CallbackContext callbackContext) {
		WorkManagerResult callbackObjectHolder =  new WorkManagerResult();
		workManagerCallbackContextHolder.put(callbackObjectHolder.getId(), callbackContext);

		Data.Builder builder = buildDefaultData();
		builder.putString("at.gv.brz.oegvat.mpns.app.plugin.android.WorkManagerResult_ID", callbackObjectHolder.toString());

		// The tag lets other code find or cancel registration jobs; the backoff starts at 10
		// seconds instead of the 3 seconds used elsewhere.
		return new OneTimeWorkRequest.Builder(RegisterParticipantWorker.class)
				.addTag(RegisterParticipantWorker.TAG)
				.setInputData(builder.build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
				.setConstraints(buildDefaultConstraints())
				.build();
	}

	/**
	 * Builds the job for a single topic; shouldSubscribe tells the worker whether to subscribe
	 * (true) or unsubscribe (false).
	 */
	private OneTimeWorkRequest topicWorkRequest(String topic, boolean shouldSubscribe) {
		Data.Builder builder = buildDefaultData();
		builder.putBoolean("shouldSubscribe", shouldSubscribe);
		builder.putString("topic", topic);
		return new OneTimeWorkRequest.Builder(SubscriptionTopicWorker.class)
				.setInputData(builder.build())
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
				.setConstraints(buildDefaultConstraints())
				.build();
	}

	/**
	 * True only between onResume and the next onPause or onDestroy; e.g. after a pause
	 * IS_BACKGROUND is true and the result is false. Static so it can be asked without a plugin
	 * instance.
	 */
	public static boolean isInForeground() {
		Log.d(TAG, "isInForeground() - {" + !IS_BACKGROUND + "} {" + IS_RUNNING + "}");
		return !IS_BACKGROUND && IS_RUNNING;
	}

	/**
	 * Parses the serialized result and looks up the waiting callback by id; ids with no entry,
	 * such as already answered ones, are ignored.
	 */
	public void handleWorkManagerCallback(String stringWorkManagerResult ) {
		if (stringWorkManagerResult == null) {
			return;
		}

		WorkManagerResult workManagerResult = WorkManagerResult.fromString(stringWorkManagerResult);
		CallbackContext callbackContext = workManagerCallbackContextHolder.get(workManagerResult.getId());
		if (callbackContext != null) {
			// Removed before answering so each callback is answered once; keepCallback false then
			// closes it on the JavaScript side.
			workManagerCallbackContextHolder.remove(workManagerResult.getId());
			PluginResult result;

			// Any final state other than SUCCESS is reported as ERROR, carrying the same result
			// details.
			if (workManagerResult.getWorkManagerFinalState() == WorkManagerResult.STATE.SUCCESS) {
				result = new PluginResult(PluginResult.Status.OK, workManagerResult.getResultDetails());
			} else {
				result = new PluginResult(PluginResult.Status.ERROR, workManagerResult.getResultDetails());
			}
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
		}
	}
}
