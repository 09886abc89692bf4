/*
 * Starts the local servers of the standin package before each test, launches MainActivity through
 * AppStart, and then checks the running app from the outside. It looks at the log UUID in the
 * default preferences, at the start page that the WebView client serves, and at the Capacitor and
 * Cordova plugins answering calls on the bridge. The servers start in dependency order and stop in
 * reverse. The verification server is built to trust the signature server's CA certificate, and
 * the binding server is built with the login server.
 */
package at.gv.oe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Web;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.BindingServer;
import standin.LoginServer;
import standin.PushServer;
import standin.SignatureServer;
import standin.VerificationServer;

/**
 * The app's start (README's start command): every stand-in of stubs/ started and its setting applied, MainActivity
 * launched by the launcher intent; the web page it loads, and each plugin registered and answering through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Only this server is created at field initialisation, because the constructors of the other
     * four need values that exist only once earlier servers are running.
     */
    private final SignatureServer signatureServer = new SignatureServer();
    private VerificationServer verificationServer;
    private PushServer pushServer;
    private LoginServer loginServer;
    private BindingServer bindingServer;

    @Before
    public void startStandIns() throws Exception {
        signatureServer.start();
        signatureServer.applySetting();
        // The signature server hands out its CA certificate as Base64. Decoding it here as X.509
        // lets the verification server accept what the signature server signs.
        X509Certificate signatureCa = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(signatureServer.certificateBase64())));
        verificationServer = new VerificationServer(List.of(signatureCa)).start();
        // The property is set before the test launches the app, so it is already in place whenever
        // app code reads it.
        System.setProperty("checksignature.url", verificationServer.url());
        pushServer = new PushServer("push-api-key").start();
        loginServer = new LoginServer().start();
        bindingServer = new BindingServer(loginServer, "T").start();
    }

    @After
    public void stopStandIns() {
        // Reverse of the start order, so the binding server stops before the login server it was
        // built with.
        bindingServer.stop();
        loginServer.stop();
        pushServer.stop();
        verificationServer.stop();
        signatureServer.stop();
    }

    @Test
    public void theAppStartsWithItsLogUuidAndEveryPluginAnswering() throws Exception {
        try (ActivityController<MainActivity> c = AppStart.launch()) {
            Bridge bridge = c.get().getBridge();
            // The value must already be there right after launch, so creating it is part of the
            // app's start and not of any later call.
            String uuid = PreferenceManager.getDefaultSharedPreferences(c.get()).getString("app-log-uuid", null);
            assertNotNull(uuid);

            // the page the WebView loads: index.html of the assets with Capacitor's bridge and the plugins' methods
            WebView webView = bridge.getWebView();
            // The shadow's last loaded URL with its path reset to "/" gives the root request the
            // WebView sends, which the app's WebViewClient answers from the bundled assets.
            Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl()).buildUpon().path("/").build(); // as the WebView asks
            // A minimal main-frame GET with no headers is enough for shouldInterceptRequest to
            // return a response whose body stream is read in full as UTF-8.
            String page = new String(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
                @Override public Uri getUrl() { return url; }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
            }).getData().readAllBytes(), StandardCharsets.UTF_8);
            // The page text is the assertion message, so a failure shows the whole served page.
            assertTrue(page, page.contains("<title>App</title>") && page.contains("win.androidBridge") && page.contains("p['SignPlugin']"));

            // the Capacitor plugins MainActivity registers
            assertEquals(uuid, Web.call(bridge, "SharedUUID", "getUuid", null).getJSONObject("data").getString("value"));
            JSObject log = new JSObject();
            log.put("message", "App gestartet");
            log.put("level", "info");
            // send does not wait for an answer, so the test polls the captured log output for the
            // message for up to 10 seconds.
            Web.send(bridge, "CAPNativeLog", "log", log);
            Web.await(() -> ShadowLog.getLogsForTag("CAPNativeLog").stream().anyMatch(l -> l.msg.equals("App gestartet")), 10_000);
            Web.send(bridge, "SignPlugin", "validatePDFSignature", null);
            Web.await(() -> shadowOf(c.get()).peekNextStartedActivity() != null, 10_000);
            // getNextStartedActivity takes the intent that the await above only peeked at, and
            // checks that validatePDFSignature with no arguments opens CheckActivity.
            assertEquals(com.selvivex.sign.plugin.CheckActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

            // the Cordova plugins of config.xml through the bridge's Cordova layer; the push backend's URL set as the web layer sets it
            Web.CordovaResult supported = Web.cordovaAnswer(Web.exec(bridge, "VdaCompCordovaPlugin", "isDeviceSupported",
                    new JSONArray().put(new JSONObject())), 1, 10_000);
            // Only the presence of a "success" key in the JSON answer is checked, not its value,
            // so the result does not depend on whether the test device counts as supported.
            assertTrue(supported.message.toString(), supported.json().has("success"));
            Web.CordovaResult binding = Web.cordovaAnswer(Web.exec(bridge, "BindingLibPlugin", "hasBinding",
                    new JSONArray().put(new JSONObject())), 1, 10_000);
            // The call itself succeeds, but its payload reports no binding, as expected on a fresh
            // install.
            assertTrue(binding.success && !binding.json().getBoolean("success"));
            // The URL is set without awaiting an answer, before getUUID, so that getUUID already
            // runs against the local push server.
            Web.exec(bridge, "PushNotificationService", "setServerUrl", new JSONArray().put(pushServer.url()));
            Web.CordovaResult participant = Web.cordovaAnswer(Web.exec(bridge, "PushNotificationService", "getUUID", null), 1, 10_000);
            // A successful answer with an empty message means the push service has no participant
            // id yet.
            assertTrue(participant.success && "".equals(participant.message));
        }
    }
}
