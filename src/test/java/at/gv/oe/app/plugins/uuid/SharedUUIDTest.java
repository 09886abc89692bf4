/*
 * Launches the app and checks the SharedUUID plugin through the bridge. getUuid succeeds with a
 * value that is saved under SharedUUID.UUID_PREF_KEY and returned unchanged on a second call.
 * generateNewUuid replaces it with a different value, which is then both saved and returned by
 * getUuid.
 */
package at.gv.oe.app.plugins.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import at.gv.oe.app.MainActivity;
import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Web;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SharedUUIDTest {
    /**
     * Reads the default preferences directly and yields null when the key is absent, so each check
     * compares the bridge's answer with what is actually stored and not with another bridge
     * answer.
     */
    private static String stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(SharedUUID.UUID_PREF_KEY, null);
    }

    @Test
    public void getUuidCreatesStoresAndKeepsItAndGenerateNewUuidReplacesIt() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            JSONObject first = Web.call(bridge, "SharedUUID", "getUuid", null);
            // The whole answer is the assertion message, so a failed call shows its error.
            assertTrue(first.toString(), first.getBoolean("success"));
            String uuid = first.getJSONObject("data").getString("value");
            assertEquals(uuid, stored());
            assertEquals(uuid, Web.call(bridge, "SharedUUID", "getUuid", null).getJSONObject("data").getString("value"));

            String renewed = Web.call(bridge, "SharedUUID", "generateNewUuid", null).getJSONObject("data").getString("value");
            assertNotEquals(uuid, renewed);
            assertEquals(renewed, stored());
            assertEquals(renewed, Web.call(bridge, "SharedUUID", "getUuid", null).getJSONObject("data").getString("value"));
        }
    }
}
