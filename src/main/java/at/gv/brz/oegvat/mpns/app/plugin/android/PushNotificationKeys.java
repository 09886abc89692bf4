package at.gv.brz.oegvat.mpns.app.plugin.android;

/**
 * Shared constants for prefs keys, JavaScript action names, message payload keys and local
 * broadcast actions. Values are persisted or matched on both sides, so a changed value orphans
 * stored data or breaks the counterpart. FIREBASE_ID_KEY holds the messaging token.
 * FIREBASE_INSTANCE_ID_KEY holds the installation ID. PARTICIPANT_ID_KEY serves both as the prefs
 * key and as the field read from the registration response.
 */
public interface PushNotificationKeys {
	/**
	 * Shared Prefs Name for storing token and participantID.
	 */
	String SHARED_PREFS = "brz-pns-plugin";

	/**
	 * Shared Prefs Key for firebaseID.
	 */
	String FIREBASE_ID_KEY = "firebase-id";

	/**
	 * Shared Prefs Key for firebase instance ID.
	 */
	String FIREBASE_INSTANCE_ID_KEY = "firebase-instance-id";

	/**
	 * Shared Prefs Key for participantID.
	 */
	String PARTICIPANT_ID_KEY = "participantId";

	/**
	 * Shared Prefs Key for setting PNS allowed state. This can be set by using the explicit push API function call.
	 */
	String IS_PNS_ALLOWED_KEY = "pnsAllowed";

	/**
	 * Shared prefs key for storing the project key.
	 */
	String PROJECT_KEY = "project-key";

	/**
	 * Shared prefs key to persist the server-url during the setup.
	 */
	String SERVER_URL_KEY = "server-url";

	/**
	 * Shared prefs key to persist the apikey during the setup.
	 */
	String API_KEY = "apikey";

	/**
	 * Shared prefs key to persist if the token has to be updated during the setup.
	 */
	String SHOULD_UPDATE_TOKEN_KEY = "should_update_token";

	/**
	 * Action Key for push notifications plugin register function.
	 */
	String ACTION_REGISTER = "register";

	/**
	 * Action key used in JavaScript to enable push notifications.
	 */
	String ACTION_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";

	/**
	 * Action Key for push notifications plugin getNativePushId function.
	 */
	String ACTION_GET_NATIVE_PUSH_ID = "getNativePushId";

	/**
	 * Action Key for push notifications plugin subscribeToTopic function.
	 */
	String ACTION_SUBSCRIBE_TOPIC = "subscribeToTopic";

	/**
	 * Action Key for push notifications plugin unsubscribeFromTopics function.
	 */
	String ACTION_UNSUBSCRIBE_FROM_TOPICS = "unsubscribeFromTopics";

	/**
	 * Action Key for push notifications plugin subscribeToDefaultTopics function.
	 */
	String ACTION_SUBSCRIBE_DEFAULT_TOPICS = "subscribeToDefaultTopics";

	/**
	 * Action Key for push notifications plugin unsubscribeFromDefaultTopics function.
	 */
	String ACTION_UNSUBSCRIBE_DEFAULT_TOPICS = "unsubscribeFromDefaultTopics";

	/**
	 * Action Key for push notifications plugin unsubscribeFromTopicsByQuery function.
	 */
	String ACTION_UNSUBSCRIBE_TOPICS_QUERY = "unsubscribeFromTopicsByQuery";

	/**
	 * Action key for push notifications plugin hasPermission function.
	 */
	String ACTION_IS_PUSH_ENABLED = "hasPermission";

	/**
	 * Action Key for push notifications plugin setPnsAllowed function.
	 */
	String ACTION_SET_PNS_ALLOWED = "setPnsAllowed";

	/**
	 * Action Key for push notifications plugin ACTION_SET_API_KEY function.
	 */
	String ACTION_SET_API_KEY = "setApiKey";

	/**
	 * Action Key for push notifications plugin ACTION_SET_PROJECT_KEY function.
	 */
	String ACTION_SET_PROJECT_KEY = "setProjectKey";

	/**
	 * Action Key for push notifications plugin ACTION_SET_SERVER_URL function.
	 */
	String ACTION_SET_SERVER_URL = "setServerUrl";

	/**
	 * Action key for push notifications plugin error handling.
	 */
	String ACTION_ERROR_HANDLER = "onError";

	/**
	 * Action key for push notifications plugin start initialization of the push plugin outside of the constructor.
	 */
	String ACTION_START_INIT = "startInit";

	/**
	 * Action key for push notifications plugin unregister function.
	 */
	String ACTION_UNREGISTER_PARTICIPANT = "unregisterParticipant";

	/**
	 * Action key for notification reply-handler.
	 * This is called when an action is clicked on the notification.
	 */
	String ACTION_ON_NOTIFICATION_ACTION = "onNotificationAction";

	/**
	 * Action key for notification received handler.
	 * This is called when a message is received while the app is running in the foreground.
	 */
	String ACTION_ON_NOTIFICATION_RECEIVED = "onNotificationReceived";

	/**
	 * Action key for getUUID function.
	 * This is called to get the UUID of an app/device.
	 */
	String ACTION_GET_UUID = "getUUID";

	/**
	 * Action key for callback registered function of the push plugin.
	 */
	String ACTION_REGISTERED_CALLBACK = "onParticipantRegistered";

	/**
	 * Action key for isLastAppStartBecauseOfPushTap function.
	 * This is called to query if the current app was started because of a push.
	 */
	String ACTION_IS_LAST_APP_START_BECAUSE_OF_PUSH_TAP = "isLastAppStartBecauseOfPushTap";

	/**
	 * Key for message field "title".
	 */
	String MESSAGE_NOTIFICATION_TITLE = "title";

	/**
	 * Key for message field "body".
	 */
	String MESSAGE_NOTIFICATION_BODY = "body";

	/**
	 * Key for message field "priority".
	 */
	String MESSAGE_PRIORITY_KEY = "priority";

	/**
	 * Key for message field "actions".
	 */
	String MESSAGE_ACTIONS_KEY = "actions";

	/**
	 * Key for message field "action".
	 */
	String MESSAGE_ACTION_KEY = "action";

	/**
	 * Key for message field "priority: high".
	 */
	String MESSAGE_PRIORITY_HIGH = "high";

	/**
	 * Key for message field "notificationId".
	 */
	String MESSAGE_NOTIFICATION_ID_KEY = "notificationId";

	/**
	 * Firebase server REST API new ID field.
	 */
	String REST_FIREBASE_ID = "firebaseId";

	/**
	 * Firebase server REST API Firebase instance field.
	 */
	String REST_FIREBASE_INSTANCE_ID = "firebaseInstanceId";

	/**
	 * Firebase server REST API Topics field.
	 */
	String REST_TOPICS = "topics";

	/**
	 * Firebase server REST API Topic name field.
	 */
	String REST_TOPIC_NAME = "topicName";

	/**
	 * Key for params.
	 */
	String PARAM_FIREBASE_TOKEN = "firebaseToken";

	/**
	 * Key for params.
	 */
	String PARAM_SUBSCRIBE = "shouldSubscribe";

	/**
	 * Key for params.
	 */
	String PARAM_DELETE_FIREBASE = "deleteFirebaseId";
	/**
	 * Used both to create the channel and to build notifications, so the two must match. Once a
	 * channel exists on a device, the app cannot change its importance, so changing importance
	 * requires a new ID.
	 */
	String CHANNEL_DEFAULT_PRIORITY = "default";

	/**
	 * Created with IMPORTANCE_HIGH. It is chosen when the payload priority is "high".
	 */
	String CHANNEL_HIGH_PRIORITY = "high_importance";

	/**
	 * Key for message field "additionalData".
	 */
	String MESSAGE_ADDITIONAL_DATA = "additionalData";

	/**
	 * Key for message field "wasTapped".
	 */
	String MESSAGE_WAS_TAPPED_KEY = "wasTapped";

	/**
	 * Key for message field "actionId".
	 */
	String MESSAGE_ACTION_ID_KEY = "actionId";

	/**
	 * Key for message field "displayType".
	 */
	String MESSAGE_DISPLAY_TYPE_KEY = "displayType";

	/**
	 * Key for message field "topic".
	 */
	String TOPIC_PARAM = "topic";

	/**
	 * Key for message field "topicQuery".
	 */
	String TOPIC_QUERY_PARAM = "topicQuery";

	/**
	 * Key for HTTP header.
	 */
	String HTTP_HEADER_API_KEY = "X_APP_API_KEY";

	/**
	 * Key for message field "notification".
	 */
	String MESSAGE_NOTIFICATION_KEY = "notification";

	/**
	 * Key for retrieving message data in callback when a notification is received.
	 */
	String INTENT_EXTRA_MESSAGE = "at.gv.oegvat.mpns.app.plugin.android.MESSAGE_EXTRA";

	/**
	 * Intent for message received event.
	 */
	String MESSAGE_RECEIVED = "at.gv.oegvat.mpns.app.plugin.android.MESSAGE_RECEIVED";

	/**
	 * Intent for new token event.
	 */
	String INTENT_NEW_TOKEN = "at.gv.oegvat.mpns.app.plugin.android.NEW_TOKEN";

	/**
	 * Intent for worker error event.
	 */
	String INTENT_WORKER_ERROR = "at.gv.oegvat.mpns.app.plugin.android.WORKER_ERROR";

	/**
	 * Intent error format key for throwable object.
	 */
	String INTENT_ERROR_THROWABLE = "throwable";

	/**
	 * Intent error format key for params.
	 */
	String INTENT_ERROR_PARAMS = "params";

	/**
	 * Intent error format key for method name.
	 */
	String INTENT_ERROR_METHOD_NAME_KEY = "methodName";

	/**
	 * Intent for worker success or failure event.
	 */
	String INTENT_WORKER_RESULT = "at.gv.oegvat.mpns.app.plugin.android.WORKER_RESULT";

	/**
	 * Key for retrieving WorkManagerResult ID.
	 */
	String WORK_MANAGER_RESULT_ID = "at.gv.brz.oegvat.mpns.app.plugin.android.WorkManagerResult_ID";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_ERROR_TYPE = "errorType";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_MESSAGE = "message";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_RAW_MESSAGE = "rawNotification";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_METHOD = "method";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_PARAMS = "params";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_PARAMS_NAME = "name";

	/**
	 * Constants used for storing error messages from Java to JavaScript.
	 */
	String JSON_PARAMS_VALUE = "value";

	/**
	 * Compared with the 0-based run attempt count, so work runs at most six times: the first run
	 * plus five retries.
	 */
	int MAX_RETRIES = 5;
}
