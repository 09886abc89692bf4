/*
 * Robolectric test that launches the app's MainActivity, sends log calls to the CAPNativeLog
 * plugin through the Capacitor bridge as the web side would, and reads back through ShadowLog what
 * reached android.util.Log. Each case pairs a level string with a message suffix, so the captured
 * entries can be matched to the sends in order.
 */
package host.mote.capacitornativelog;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import at.gv.oe.app.MainActivity;
import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Web;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CAPNativeLogTest {
    @Before
    public void setUp() { ShadowLog.clear(); }

    @Test
    public void writesEachMessageUnderItsTagAtItsLevel() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // Level names match regardless of case; "verbose" is logged at DEBUG, as is a call
            // without a level, per the expected array.
            String[][] cases = {{"ERROR", "e"}, {"warn", "w"}, {"Info", "i"}, {"verbose", "d"}, {null, "n"}};
            for (String[] level : cases) {
                JSObject options = new JSObject();
                options.put("message", "msg " + level[1]);
                if (level[0] != null) options.put("level", level[0]); // none: debug
                Web.send(bridge, "CAPNativeLog", "log", options);
            }
            // Sends are handled asynchronously, so this waits, with a limit of 10_000, until one
            // entry per case has arrived.
            Web.await(() -> ShadowLog.getLogsForTag("CAPNativeLog").size() == cases.length, 10_000);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CAPNativeLog");
            int[] expected = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.DEBUG};
            // Entries are compared by index, so the plugin must log them in the order they were
            // sent.
            for (int i = 0; i < cases.length; i++) {
                assertEquals("msg " + cases[i][1], logs.get(i).msg);
                assertEquals(expected[i], logs.get(i).type);
            }
        }
    }
}
