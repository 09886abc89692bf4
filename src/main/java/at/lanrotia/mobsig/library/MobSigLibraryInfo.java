package at.lanrotia.mobsig.library;

import android.content.Context;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.preferences.SessionTimer;
import at.lanrotia.mobsig.library.task.DeleteAppTokenTask;
import at.lanrotia.mobsig.library.task.SetPushIdTask;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for getting information of the library.
 */
public class MobSigLibraryInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(MobSigLibraryInfo.class);

    /**
     * Checks if SL1-Registration was successful.
     *
     * @param context the Application Context.
     * @return true, if SL1-Registration was successful.
     */
    public static boolean isActivated(Context context) {
        // Every public entry point configures logging first, because any of them may be the first
        // call into the library.
        LoggingOegv.configureLogging(context);
        boolean activated = PreferenceData.isActivated(context);
        LOGGER.info("isActivated=" + String.valueOf(activated));
        return activated;
    }

    /**
     * Checks if SL2 is supported by the device.
     *
     * @param context the Application Context.
     * @return true, if SL2 is supported.
     */
    public static boolean isSL2Supported(Context context) {
        LoggingOegv.configureLogging(context);
        boolean ret = SystemInfo.sl20possible(context);
        LOGGER.info("isSL2Supported=" + String.valueOf(ret));
        return ret;
    }

    /**
     * Gets current server parameter from stored preferences.
     *
     * @param context the Application Context.
     * @return server parameter.
     */
    public static String getServer(Context context) {
        LoggingOegv.configureLogging(context);
        LOGGER.info("getServer");
        return PreferenceData.getServer(context);
    }

    /**
     * Set custom PushID of the callback receiver
     *
     * @param context Context of application
     * @param pushID push id
     */
    public static void setPushId(Context context, String pushID) {
        LoggingOegv.configureLogging(context);
        LOGGER.info("setPushId " + pushID);

        // The push id is stored locally before it is sent. The server update runs asynchronously,
        // so this method returns before it finishes and reports no result.
        PreferenceData.setPushId(context, pushID);
        String server = PreferenceData.getServer(context);
        String apiKey = PreferenceData.getApiKey(context);
        SetPushIdTask task = new SetPushIdTask(context, server, apiKey, pushID);
        task.execute();
    }

    /**
     * Deletes all library data without user confirmation.
     *
     * @param context the Application Context.
     */
    public static void deleteAllLibraryDataWithoutConfirmation(Context context) {
        LoggingOegv.configureLogging(context);
        LOGGER.info("deleteAllLibraryDataWithoutConfirmation");
        String appToken = PreferenceData.getAppToken(context);
        String apiKey = PreferenceData.getApiKey(context);
        String server = PreferenceData.getServer(context);
        // Deletion is left to DeleteAppTokenTask running asynchronously, so this method returns
        // before it completes and no outcome reaches the caller.
        DeleteAppTokenTask task = new DeleteAppTokenTask(server, apiKey, context, appToken, null);
        task.execute();
    }

    /**
     * Enables or disables the test mode
     * Attention: changing the mode will delete all library data!
     *
     * @param context the Application Context.
     * @param test enabling of the test mode
     */
    public static void setTestMode(Context context, boolean test) {
        LoggingOegv.configureLogging(context);
        LOGGER.debug("setTestMode called with " + Boolean.toString(test));
        if (!test && PreferenceData.getTestMode(context)) {
            deleteAllLibraryDataWithoutConfirmation(context);
        }

        // Data is also deleted when test mode is switched from off to on. The new
        // mode is written only after the deletion has been started.
        boolean oldTestMode = PreferenceData.getTestMode(context);
        if (oldTestMode != test && test) {
            deleteAllLibraryDataWithoutConfirmation(context);
        }
        PreferenceData.setTestMode(context, test);
    }

    /**
     * Checks if test mode is enabled.
     *
     * @param context the Application Context.
     * @return true, if test mode is enabled.
     */
    public static boolean isTestModeEnabled(Context context) {
        LoggingOegv.configureLogging(context);
        boolean ret = PreferenceData.getTestMode(context);
        LOGGER.info("isTestModeEnabled=" + String.valueOf(ret));
        return ret;
    }

    /**
     * Returns the library version name.
     *
     * @return the library version name.
     */
    public static String getVersionName() {
        // Hard-coded, so it must be changed by hand with each library release.
        return "2.9.29";
    }

    /**
     * Set the session timeout.
     * @param seconds session timeout.
     */
    public static void setSessionTimeout(final int seconds) {
        // These setters act on the instance returned by SessionTimer.Instance(), the same one the
        // activities call startTime() on.
        SessionTimer.Instance().setSessionTimeout(seconds);
    }

    /**
     * Set the session time remaining before the ID-Screen will be skipped.
     * @param seconds Remaining time to skip the ID-Screen.
     */
    public static void setRemainingTimeToSkipIdScreen(final int seconds) {
        SessionTimer.Instance().setRemainingTimeToSkipIdScreen(seconds);
    }

    /**
     * Set the session time remaining before the ID-Screen will be aborted.
     * @param seconds Remaining time to abort the ID-Screen.
     */
    public static void setRemainingTimeToAbortIdScreen(final int seconds) {
        SessionTimer.Instance().setRemainingTimeToAbortIdScreen(seconds);
    }
}
