package at.gv.oe.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls plugins the way the web layer does: a message posted to Capacitor's MessageHandler, for a
 * Capacitor plugin or (type "cordova") for a Cordova plugin of config.xml; the answer is the script
 * the bridge evaluates in the WebView (RecordingWebView is set for all tests in robolectric.properties).
 */
public final class Web {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Pattern CORDOVA =
            Pattern.compile("cordova\\.callbackFromNative\\('([^']*)',(true|false),(\\d+),\\[(.*?)\\],(true|false)\\);", Pattern.DOTALL);

    private Web() {}

    /** Capacitor's Browser plugin binds Chrome's Custom Tabs service, which Robolectric would connect with a null binder. */
    public static void prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        RecordingWebView.SCRIPTS.clear();
    }

    public static void post(Bridge bridge, JSONObject message) throws Exception {
        Field f = Bridge.class.getDeclaredField("msgHandler");
        f.setAccessible(true);
        ((MessageHandler) f.get(bridge)).postMessage(message.toString());
    }

    /** Posts a Capacitor call and returns the answer {callbackId, success, data | error} once the bridge sent it. */
    public static JSONObject call(Bridge bridge, String pluginId, String method, JSObject options) throws Exception {
        String id = "cap" + IDS.incrementAndGet();
        post(bridge, new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
                .put("options", options == null ? new JSObject() : options));
        return capacitorAnswer(id, 10_000);
    }

    /** Posts a Capacitor call without waiting for an answer; returns its callback id. */
    public static String send(Bridge bridge, String pluginId, String method, JSObject options) throws Exception {
        String id = "cap" + IDS.incrementAndGet();
        post(bridge, new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
                .put("options", options == null ? new JSObject() : options));
        return id;
    }

    /** The answers that reached the web layer for this Capacitor callback id so far (a listener's: one per event). */
    public static List<JSONObject> capacitorAnswers(String callbackId) throws Exception {
        String needle = "\"callbackId\":\"" + callbackId + "\"";
        List<JSONObject> out = new ArrayList<>();
        for (String s : snapshot()) {
            if (s.startsWith("window.Capacitor.fromNative(") && s.contains(needle)) {
                out.add(new JSONObject(s.substring("window.Capacitor.fromNative(".length(), s.lastIndexOf(')'))));
            }
        }
        return out;
    }

    public static JSONObject capacitorAnswer(String callbackId, long timeoutMillis) throws Exception {
        await(() -> { try { return !capacitorAnswers(callbackId).isEmpty(); } catch (Exception e) { return false; } }, timeoutMillis);
        return capacitorAnswers(callbackId).get(0);
    }

    /** Posts a Cordova action (cordova.exec) and returns its callback id. */
    public static String exec(Bridge bridge, String service, String action, JSONArray args) throws Exception {
        String id = service + IDS.incrementAndGet();
        post(bridge, new JSONObject().put("type", "cordova").put("callbackId", id).put("service", service)
                .put("action", action).put("actionArgs", (args == null ? new JSONArray() : args).toString()));
        return id;
    }

    /** One answer of a Cordova callback: status 1 is OK, 9 an error; message is the decoded payload. */
    public static final class CordovaResult {
        public final boolean success; public final int status; public final Object message; public final boolean keep;
        CordovaResult(boolean success, int status, Object message, boolean keep) {
            this.success = success; this.status = status; this.message = message; this.keep = keep;
        }
        public JSONObject json() { return (JSONObject) message; }
    }

    /** The answers that reached the web layer for this callback id so far. */
    public static List<CordovaResult> cordovaAnswers(String callbackId) throws Exception {
        List<CordovaResult> out = new ArrayList<>();
        for (String s : snapshot()) {
            Matcher m = CORDOVA.matcher(s);
            while (m.find()) {
                if (!m.group(1).equals(callbackId)) continue;
                JSONArray payload = new JSONArray("[" + m.group(4) + "]");
                out.add(new CordovaResult(Boolean.parseBoolean(m.group(2)), Integer.parseInt(m.group(3)),
                        payload.length() == 0 ? null : payload.get(0), Boolean.parseBoolean(m.group(5))));
            }
        }
        return out;
    }

    /** Waits for the n-th (1-based) answer of a Cordova callback. */
    public static CordovaResult cordovaAnswer(String callbackId, int n, long timeoutMillis) throws Exception {
        await(() -> { try { return cordovaAnswers(callbackId).size() >= n; } catch (Exception e) { return false; } }, timeoutMillis);
        return cordovaAnswers(callbackId).get(n - 1);
    }

    /** Runs the main looper and waits in real time (plugin threads are real threads) until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms; scripts: " + snapshot());
            Thread.sleep(20);
        }
    }

    private static List<String> snapshot() {
        synchronized (RecordingWebView.SCRIPTS) { return new ArrayList<>(RecordingWebView.SCRIPTS); }
    }
}
