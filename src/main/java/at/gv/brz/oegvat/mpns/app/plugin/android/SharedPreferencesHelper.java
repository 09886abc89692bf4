/*
 * Reads and writes plain values in one private preferences file, 'brz-pns-plugin', which the
 * workers use to share the participant id and flags between runs.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

	private SharedPreferencesHelper() {
	}

	public static void putStringSharedPrefs(String keyEntry, String keyValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(keyEntry, keyValue);
		// commit() writes synchronously before returning, so the next worker can read the value;
		// its boolean result is ignored.
		edit.commit();
	}

	public static String getStringSharedPrefs(String keyEntry, String defaultValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		return sharedPref.getString(keyEntry, defaultValue);
	}

	public static void putBoolSharedPrefs(String keyEntry, boolean keyValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(keyEntry, keyValue);
		edit.commit();
	}

	public static boolean getBoolSharedPrefs(String keyEntry, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		// Absent keys read as false.
		return sharedPref.getBoolean(keyEntry, false);
	}

	/**
	 * Removes only the 'firebase-id' and 'participantId' entries; all other keys, including
	 * booleans, stay.
	 */
	public static void resetSharedPrefs(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("brz-pns-plugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove("firebase-id");
		edit.remove("participantId");
		edit.commit();
	}
}
