/*
 * Starts the Capacitor bridge with three native plugins registered, then makes sure a log UUID
 * exists in default shared preferences under app-log-uuid. On first run it creates and stores a
 * random one. SharedUUID reads and writes the same key, so both share one value.
 */
package at.gv.oe.app;

import android.os.Bundle;
import android.preference.PreferenceManager;

import at.gv.oe.app.plugins.uuid.SharedUUID;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.selvivex.sign.SignPlugin;

import host.mote.capacitornativelog.CAPNativeLog;

import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(SharedUUID.class);
            add(SignPlugin.class);
            add(CAPNativeLog.class);
        }});
        validateAppLogUUID();
    }

    /**
     * Writes only when the key is absent, so this method leaves an existing UUID untouched. A
     * value stored by SharedUUID.generateNewUuid survives restarts.
     */
    private void validateAppLogUUID() {
        String uuid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("app-log-uuid", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("app-log-uuid",uuid).apply();
        }
    }
}
