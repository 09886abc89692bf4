/*
 * Keeps a random UUID app identifier in the app's default shared preferences and rotates it. Each
 * generateNewAppId moves the current value into the previous slot, so callers can read both the
 * newest ID and the one before it.
 */
package at.prilara.common;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.UUID;

public class PreferencesAppIdService implements AppIdService {

    public final Context context;

    public PreferencesAppIdService(Context context) {
        this.context = context;
    }

    @Override
    public String generateNewAppId() {
        String previousAppId = getCurrentAppId();
        String currentAppId = UUID.randomUUID().toString();

        // apply() writes to disk later, but the in-memory preferences change at once, so a
        // following getCurrentAppId already sees the new ID. On the first call previousAppId is
        // null, and putString with null removes the previous entry.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putString("app-id-previous", previousAppId)
                .putString("app-id-current", currentAppId)
                .apply();

        return currentAppId;
    }

    @Override
    public String getCurrentAppId() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("app-id-current", null);
    }

    @Override
    public String getPreviousAppId() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("app-id-previous", null);
    }
}
