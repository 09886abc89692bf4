package at.gv.brz.oegvat.mpns.app.plugin.android;

import static at.gv.brz.oegvat.mpns.app.plugin.android.PushNotificationKeys.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Firebase Cloud Messaging messages and tokens, shows notifications and forwards every
 * message and new token by local broadcast.
 */
public class FirebasePushMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";

	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. Creating a channel that already exists
		// updates only its name and description, so repeating this in every onCreate is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channel für Standardnachrichten
			NotificationChannel defaultNotification = new NotificationChannel(
					CHANNEL_DEFAULT_PRIORITY,
					"Benachrichtigungen",
					NotificationManager.IMPORTANCE_DEFAULT
			);
			defaultNotification.setDescription("Kanal für normale Benachrichtigungen");
			notificationManager.createNotificationChannel(defaultNotification);

			// Channel für wichtige Nachrichten
			NotificationChannel highPriorityNotification = new NotificationChannel(
					CHANNEL_HIGH_PRIORITY,
					"Wichtige Benachrichtigungen",
					NotificationManager.IMPORTANCE_HIGH
			);
			highPriorityNotification.setDescription("Kanal für wichtige Benachrichtigungen");
			notificationManager.createNotificationChannel(highPriorityNotification);
		}
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "message received");
		Intent intent = new Intent(MESSAGE_RECEIVED);
		intent.putExtra(INTENT_EXTRA_MESSAGE, remoteMessage);

		String title = remoteMessage.getData().get(MESSAGE_NOTIFICATION_TITLE);
		// A null or empty title is removed, so it alone cannot trigger a notification. The body
		// then decides.
		if (title == null || title.isEmpty()) {
			remoteMessage.getData().remove(MESSAGE_NOTIFICATION_TITLE);
		}

		// A notification is shown only when a title or body is present. The broadcast below is
		// sent in every case.
		if ((remoteMessage.getData().containsKey(MESSAGE_NOTIFICATION_TITLE)) ||
				(remoteMessage.getData().containsKey(MESSAGE_NOTIFICATION_BODY))) {
			showNotification(remoteMessage);
		}

		// Sent last, after showNotification may have removed the title, priority and actions keys
		// from the message data.
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the new token and broadcasts that a new token is available.
	 *
	 * @param token new token
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, token);
		// The token goes under FIREBASE_ID_KEY. The installation ID uses FIREBASE_INSTANCE_ID_KEY.
		// apply updates the in-memory prefs at once, so receivers of the broadcast already read
		// the new token.
		SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit();
		editor.putString(FIREBASE_ID_KEY, token);
		editor.putBoolean(SHOULD_UPDATE_TOKEN_KEY, true);
		editor.apply();
		Intent intent = new Intent(INTENT_NEW_TOKEN);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Buttons and notification will be build.
	 * Additional keys: "priority" (high/normal) will create a message other than normal priority.
	 * Format: {"key1": "text", "key2": "text"} where the key will be in intent "action" and the value will be the button text.
	 *
	 * @param message Firebase Cloud Messaging message object.
	 */
	private void showNotification(RemoteMessage message) {
		// The random ID is also passed to the action intents so their handler can refer to this
		// notification. A repeated ID replaces the earlier notification.
		if (shouldShowNotification(message)) {
			// Create random notification ID.
			int notificationId = new Random().nextInt();

			NotificationCompat.Builder priorityBuilder = getPriorizedMessageBuilder(message);

			buildMessage(message, priorityBuilder);
			if (message.getData().containsKey(MESSAGE_ACTIONS_KEY)) {
				buildNotificationActions(priorityBuilder, notificationId, message);
			}

			// Cleanup Payload
			message.getData().remove(MESSAGE_PRIORITY_KEY);
			message.getData().remove(MESSAGE_ACTIONS_KEY);

			notificationManager.notify(notificationId, priorityBuilder.build());
		} else {
			Log.d(TAG, "Notification should not be displayed to the user.");
		}

	}

	/**
	 * Checks whether the notification should be shown to the user.
	 *
	 * @param message Firebase Cloud Messaging message object.
	 * @return Whether notification should be shown to the user.
	 */
	private boolean shouldShowNotification(RemoteMessage message) {
		String customAction = message.getData().get("custom_action");
		// Suppressed only for custom_action "openSignatures" while the app is in the foreground.
		// The broadcast still goes out.
		if (PushNotificationService.isInForeground() && (customAction != null && customAction.equals("openSignatures"))) {
			// If the app is currently in the foreground and the payload contains custom_action: openSignatures
			Log.d(TAG, "Don't show notification for custom_action == openSignatures, when app is in foreground.");
			return false;
		}
		return true;
	}

	/**
	 * Creates a standard message with title, text, icon and click intent.
	 *
	 * @param message         Firebase Cloud Messaging message object.
	 * @param priorityBuilder Notification builder using specific priority.
	 */
	private void buildMessage(RemoteMessage message, NotificationCompat.Builder priorityBuilder) {
		priorityBuilder.setContentTitle(message.getData().get(MESSAGE_NOTIFICATION_TITLE));
		priorityBuilder.setContentText(message.getData().get(MESSAGE_NOTIFICATION_BODY));
		priorityBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.getData().get(MESSAGE_NOTIFICATION_BODY)));

		int resId = getApplicationContext().getResources().getIdentifier("notification_icon", "drawable", getPackageName());
		// getIdentifier returns 0 when no "notification_icon" drawable exists. The app icon is
		// used instead.
		if (resId != 0) {
			priorityBuilder.setSmallIcon(resId);
		} else {
			priorityBuilder.setSmallIcon(getApplicationContext().getApplicationInfo().icon);
		}

		Intent intent = getLaunchIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(INTENT_EXTRA_MESSAGE, message);
		intent.putExtra(MESSAGE_ACTION_KEY, "CLICK");

		// Adjust flags based on Android version.
		int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

		// Set click action.
		priorityBuilder.setContentIntent(PendingIntent.getActivity(
				this,
				new Random().nextInt(),
				intent,
				pendingIntentFlags
		));

		// Set auto cancel and ongoing.
		priorityBuilder.setAutoCancel(true);
		priorityBuilder.setOngoing(false);
	}

	/**
	 * Checks for the priority key in the remote message data and adjust the notification priority to high or normal (default) accordingly.
	 *
	 * @param message Firebase Cloud Messaging message object.
	 * @return NotificationCompat.Builder with respective priority.
	 */
	private NotificationCompat.Builder getPriorizedMessageBuilder(RemoteMessage message) {
		NotificationCompat.Builder priorityBuilder;
		// Only "high", in any case, selects the high-importance channel. A missing, null or other
		// value uses the default channel. The priority set here applies only below API 26, where
		// channels do not exist.
		if ((message.getData().containsKey(MESSAGE_PRIORITY_KEY)) &&
				(message.getData().get(MESSAGE_PRIORITY_KEY) != null) &&
				(message.getData().get(MESSAGE_PRIORITY_KEY)).equalsIgnoreCase(MESSAGE_PRIORITY_HIGH)) {
			priorityBuilder = new NotificationCompat.Builder(this, CHANNEL_HIGH_PRIORITY);
			priorityBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		} else {
			priorityBuilder = new NotificationCompat.Builder(this, CHANNEL_DEFAULT_PRIORITY);
			priorityBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		}
		return priorityBuilder;
	}

	/**
	 * Builds notification action based on the JSON content of the "actions" key. Each button has an own intent and is based based on the given intent message format.
	 *
	 * @param priorityBuilder  NotificationCompact Builder set to correct priority.
	 * @param notificationId   ID of this notification.
	 * @param remoteMessage    Firebase Cloud Messaging message object.
	 */
	private void buildNotificationActions(NotificationCompat.Builder priorityBuilder, int notificationId, RemoteMessage remoteMessage) {
		try {
			// The value must be a JSON object mapping each action key to its button label. On
			// malformed JSON the error is logged, the notification is still shown, and any buttons
			// added before the error stay.
			JSONObject obj = new JSONObject(remoteMessage.getData().get(MESSAGE_ACTIONS_KEY));
			Iterator<String> keys = obj.keys();

			while (keys.hasNext()) {
				final String key = keys.next();
				final String label = obj.getString(key);
				Intent intent = getLaunchIntent();
				intent.putExtra(MESSAGE_ACTION_KEY, key);
				intent.putExtra(MESSAGE_NOTIFICATION_ID_KEY, notificationId);
				intent.putExtra(INTENT_EXTRA_MESSAGE, remoteMessage);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// Adjust flags based on Android version.
				int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
						PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

				// A random request code per button keeps each button's action extra separate.
				PendingIntent pIntent = PendingIntent.getActivity(this, new Random().nextInt(),
						intent, flags);

				// Icon 0 means the button has no icon.
				priorityBuilder.addAction(new NotificationCompat.Action(0, label, pIntent));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error building notification actions", e);
		}
	}

	/**
	 * Get launch intent aimed at the main launcher activity.
	 *
	 * @return The launch intent
	 */
	private Intent getLaunchIntent() {
		String packageName = getApplicationContext().getPackageName();
		return getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
	}
}
