/*
 * Capacitor plugin with two JavaScript-callable methods that resolve with a UUID string under the
 * key value. getUuid returns the stored app-log-uuid and creates it if absent. generateNewUuid
 * always overwrites it with a fresh random UUID. Both go through the application context's default
 * shared preferences, the same store MainActivity fills at startup.
 */
package at.gv.oe.app.plugins.uuid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.UUID;

@NativePlugin()
public class SharedUUID extends Plugin {

    /**
     * Must equal the literal key used in MainActivity, otherwise the plugin and the activity would
     * track separate values.
     */
    public static final String UUID_PREF_KEY = "app-log-uuid";

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
	public void load() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		editor = prefs.edit();
	}

    @PluginMethod()
    public void generateNewUuid(PluginCall call) {
        String uuid = generateAndSaveNewUuid();
        JSObject ret = new JSObject();
        ret.put("value", uuid);
        call.success(ret);
    }


    @PluginMethod()
    public void getUuid(PluginCall call) {
        String uuid = getUuid();
        JSObject ret = new JSObject();
        ret.put("value", uuid);
        call.success(ret);
    }

    /**
     * Falls back to generating and saving a value when none is stored, so the result is never
     * null.
     */
    private String getUuid() {
        String uuid = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString(UUID_PREF_KEY, null);
        if (uuid == null) {
            uuid = generateAndSaveNewUuid();
        }
        return uuid;
    }

    private String generateAndSaveNewUuid() {
        String uuid = UUID.randomUUID().toString();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later getUuid call already sees this value.
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString(UUID_PREF_KEY, uuid).apply();
        return uuid;
    }
}
