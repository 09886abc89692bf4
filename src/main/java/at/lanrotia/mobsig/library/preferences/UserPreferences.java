package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the user's confirmation and app lock preferences in SharedPreferences.
 */
public class UserPreferences {

    /**
     * A separate file from PreferenceData, so PreferenceData.clear does not reset these values.
     */
    private static final String USER_PREFERENCES = "UserPrefs";
    private static final String KEY_USE_APP_PIN = "UseAppPin";
    private static final String KEY_CONFIRMATION = "UseConfirm";

    /**
     * Set whether confirmation is needed or not.
     *
     * @param context     Application context.
     * @param usePassword Whether confirmation is needed or not.
     */
    public static void setConfirmationNeeded(Context context, boolean usePassword) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_CONFIRMATION, usePassword);
        // commit() writes synchronously on the calling thread. Its success result is ignored.
        edit.commit();

    }

    /**
     * Check if confirmation is needed or not.
     *
     * @param context Application context.
     * @return True if needed (the default) or False otherwise.
     */
    public static boolean isConfirmationNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        // Confirmation defaults to on until explicitly disabled.
        return prefs.getBoolean(KEY_CONFIRMATION, true);
    }

    /**
     * Sets the status of local app lock.
     *
     * @param context Application context.
     * @param usePassword Whether user enabled pin lock or not.
     */
    public static void setAppPinNeeded(Context context, boolean usePassword) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_USE_APP_PIN, usePassword);
        edit.commit();
    }

    /**
     * Used to check the status of local app lock.
     *
     * @param context Application context.
     * @return Whether user enabled pin lock or not. False by default.
     */
    public static boolean isAppPinNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_USE_APP_PIN, false);
    }

    /**
     * Reset user preferences to its default values.
     *
     * @param context Application context.
     */
    public static void reset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // These values must match the read defaults: PIN off, confirmation on. Both are written in
        // one commit, so they change together.
        edit.putBoolean(KEY_USE_APP_PIN, false);
        edit.putBoolean(KEY_CONFIRMATION, true);
        edit.commit();
    }

}
