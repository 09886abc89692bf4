/*
 * Keeps one revocation token in the private SharedPreferences file "revocation" under a single
 * key, so each store replaces the previous token. loadToken only reads the token, while
 * loadAndRemoveToken reads it and then deletes it.
 */
package at.prilara.bindingclient;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store revocation token in shared preferences.
 */
public class PreferencesRevocationTokenStorage implements RevocationTokenStorage {
    private static final String PREFERENCES_NAME = "revocation";
    private static final String PREFERENCES_KEY = "revocation-token";

    public final Context context;

    public PreferencesRevocationTokenStorage(Context context) {
        this.context = context;
    }

    @Override
    public String loadAndRemoveToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Returns null when no token has been stored or it was already removed.
        String revocationToken = preferences.getString(PREFERENCES_KEY, null);

        // The value was read before this line, so the removal cannot change it; apply() makes the
        // change in memory at once and writes it to disk in the background.
        preferences.edit().remove(PREFERENCES_KEY).apply();

        return revocationToken;
    }

    @Override
    public String loadToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREFERENCES_KEY, null);
    }

    @Override
    public void store(String revocationToken) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(PREFERENCES_KEY, revocationToken).apply();
    }
}
