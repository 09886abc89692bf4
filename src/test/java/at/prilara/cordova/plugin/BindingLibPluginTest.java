/*
 * Drives the binding plugin as the web layer does: each test sends an action with one JSON
 * argument through the Capacitor bridge of a launched MainActivity. Where the action uses a key,
 * the test confirms the biometric prompt, then waits for the Cordova callback's answer. setUp
 * resets the VDA adapter singleton, installs the keystore provider, starts LoginServer and a
 * BindingServer for environment T built on it, and only then launches the app. tearDown closes
 * them in reverse order and clears the default Java cookie handler. Several tests first create a
 * binding with a QR code, because login and destroy need a binding key.
 */
package at.prilara.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.CookieManager;

import at.gv.oe.app.testing.AndroidKeyStoreProvider;
import at.gv.oe.app.testing.BiometricSensor;
import at.gv.oe.app.MainActivity;
import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Screens;
import at.gv.oe.app.testing.Vda;
import at.gv.oe.app.testing.Web;
import at.prilara.common.QRScannerActivity;
import at.prilara.common.QRScannerFragment;
import at.prilara.common.VdaComponentSelector;
import at.prilara.oegvat.R;

import com.getcapacitor.Bridge;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import standin.BindingServer;
import standin.LoginServer;

/** The binding library's jobs through BindingLibPlugin as the web layer calls it, against the stand-in login and binding servers. */
@RunWith(RobolectricTestRunner.class)
public class BindingLibPluginTest {
    private LoginServer login;
    /**
     * Built on the login server with environment T, which the created bindings then report.
     */
    private BindingServer bindings;
    private ActivityController<MainActivity> host;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // a new app process: no VDA adapter registered yet (a process-wide static that Robolectric doesn't reset)
        VdaComponentSelector.instance = null;
        AndroidKeyStoreProvider.install();
        Vda.device();
        login = new LoginServer().start();
        bindings = new BindingServer(login, "T").start();
        // Launched after the servers and keystore are in place; the bridge the tests use belongs
        // to this running activity.
        host = AppStart.launch();
        bridge = host.get().getBridge();
    }

    @After
    public void tearDown() {
        host.close();
        bindings.stop();
        login.stop();
        CookieHandler.setDefault(null);
    }

    private String send(String action, JSONObject args) throws Exception {
        // The plugin takes a one-element argument array; a null args becomes an empty object, so
        // actions without parameters still get one. The returned string is the callback id to wait
        // on.
        return Web.exec(bridge, "BindingLibPlugin", action, new JSONArray().put(args == null ? new JSONObject() : args));
    }

    private Web.CordovaResult answer(String id) throws Exception {
        // Waits up to 30 seconds for the answer to this callback id.
        return Web.cordovaAnswer(id, 1, 30_000);
    }

    private JSONObject success(String id) throws Exception {
        Web.CordovaResult result = answer(id);
        // On an error answer, fails with the plugin's message so the reason shows in the test
        // output.
        assertTrue(String.valueOf(result.message), result.success);
        return result.json();
    }

    /** The user scanned the binding QR code shown to them elsewhere; the key is confirmed with the finger. */
    private JSONObject bindWithQrCode() throws Exception {
        // The login server issues a binding QR code for this name; the plugin logs in with it, and
        // the new key needs the finger before the answer comes.
        String id = send("createQrBinding", new JSONObject().put("url", login.issueBindingQrCode("Erika Musterfrau")));
        BiometricSensor.confirm();
        return success(id);
    }

    @Test
    public void createQrBindingLogsInWithTheQrCodeAndStoresTheCertificate() throws Exception {
        // Before binding, hasBinding still answers successfully, with false in its success field.
        assertFalse(success(send("hasBinding", null)).getBoolean("success"));
        JSONObject info = bindWithQrCode();
        assertEquals("T", info.getString("environment"));
        assertEquals(bindings.serviceUrl("qr"), info.getString("bindingServiceUrl"));
        assertTrue(info.getString("subject"), info.getString("subject").startsWith("CN="));
        // Afterwards hasBinding returns the same info object that createQrBinding returned,
        // compared as whole JSON text.
        assertEquals(info.toString(), success(send("hasBinding", null)).toString());
    }

    /** VDA binding without VDA authentication (moavda 0): the binding service sends the login to the auth handler, eID is preselected. */
    @Test
    public void createBindingLogsInAtTheAuthHandlerAndStoresTheCertificate() throws Exception {
        // moavda and helpTextId are both passed as 0 alongside the binding service URL.
        String id = send("createBinding", new JSONObject().put("url", bindings.serviceUrl("eid")).put("moavda", 0).put("helpTextId", 0));
        BiometricSensor.confirm();
        JSONObject info = success(id);
        assertEquals("T", info.getString("environment"));
        assertTrue(success(send("hasBinding", null)).getBoolean("success"));
    }

    /** eIDAS: the auth handler asks for the QR code that the foreign login shows; the user scans it with the scanner screen. */
    @Test
    public void createEidasBindingScansTheQrCodeOfTheForeignLogin() throws Exception {
        // Camera permission is granted up front for the scanner screen that opens later in the
        // flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String id = send("createEidasBinding", new JSONObject().put("url", bindings.serviceUrl("eidas")));
        BiometricSensor.confirm();
        Screens.Started<QRScannerActivity> scanner = Screens.next(host.get(), QRScannerActivity.class);
        // The hint text names the URL of the foreign login's QR page, and that page's body is the
        // code a camera would read.
        Matcher shown = Pattern.compile("http\\S+/eidas/[\\w-]+").matcher(Screens.text(scanner.get(), R.id.tv_qr_hint_text));
        assertTrue(shown.find());
        String qrCode;
        try (java.io.InputStream page = new URL(shown.group()).openStream()) {
            qrCode = new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
        QRScannerFragment fragment = (QRScannerFragment) scanner.get().getSupportFragmentManager().findFragmentById(R.id.qr_scanner_fragment_container);
        BarcodeView camera = fragment.binding.zxingBarcodeScanner.getBarcodeView();
        // Instead of a camera frame, the BarcodeView's private callback field is read by
        // reflection and handed a decoded QR result.
        Field decoded = BarcodeView.class.getDeclaredField("callback");
        decoded.setAccessible(true);
        ((BarcodeCallback) decoded.get(camera)).barcodeResult(new BarcodeResult(new Result(qrCode, null, null, BarcodeFormat.QR_CODE), null));
        // Hands the scanner's result back to the activity so that the waiting action continues and
        // answers.
        Screens.returnResult(host.get(), scanner);
        assertEquals(bindings.serviceUrl("eidas"), success(id).getString("bindingServiceUrl"));
    }

    /** SAML login at a service with the binding key: the server's challenge is signed after the finger, the session cookie lands in the web view. */
    @Test
    public void startAuthSignsTheChallengeWithTheBindingKey() throws Exception {
        bindWithQrCode();
        // returnSuccessUrl makes the answer carry the final URL, here the service's home page.
        String id = send("startAuth", new JSONObject().put("url", login.url() + "/sp/login").put("returnSuccessUrl", true));
        BiometricSensor.confirm();
        JSONObject result = success(id);
        assertEquals(login.url() + "/sp/home", result.getString("url"));
        // The session cookie from the login must be in the WebView's cookie manager for that URL,
        // so the web layer is logged in.
        assertTrue(CookieManager.getInstance().getCookie(result.getString("url")).contains("SPSESSION="));
    }

    /** OpenID: the consent screen, Login, the challenge signed with the binding key, and the code for the redirect_uri. */
    @Test
    public void startAuthOpenIdShowsTheConsentAndEndsWithTheCode() throws Exception {
        bindWithQrCode();
        String redirectUri = login.url() + "/sp/oidc";
        String id = send("startAuthOpenId", new JSONObject().put("returnSuccessUrl", true).put("url", login.url()
                + "/oidc/authorize?response_type=code&client_id=Amtsweg&state=s1&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")));
        Fragment[] consent = new Fragment[1];
        // The consent dialog appears asynchronously. The condition waits until the fragment exists
        // and has a view, keeping it in the array so the lambda can hand it out.
        Web.await(() -> (consent[0] = host.get().getFragmentManager().findFragmentByTag("AndroidDialogEidUiFragment")) != null
                && consent[0].getView() != null, 30_000);
        consent[0].getView().findViewById(R.id.bt_login).performClick();
        BiometricSensor.confirm();
        String url = success(id).getString("url");
        // The answer is the redirect_uri with the issued code and the s1 state from the request.
        assertTrue(url, url.startsWith(redirectUri + "?code=") && url.endsWith("&state=s1"));
    }

    @Test
    public void destroyBindingRemovesTheKeyAndRevokesTheBinding() throws Exception {
        JSONObject info = bindWithQrCode();
        // With revokeVda true the binding service is also asked to revoke; the answer carries the
        // destroyed binding's subject.
        JSONObject destroyed = success(send("destroyBinding", new JSONObject().put("revokeVda", true)));
        assertEquals(info.getString("subject"), destroyed.getString("subject"));
        // Exactly one revocation is recorded, and its value is 2.
        assertEquals(List.of(2), List.copyOf(bindings.revocations().values()));
        assertFalse(success(send("hasBinding", null)).getBoolean("success"));
    }

    @Test
    public void destroySessionClearsTheWebViewAndJavaCookies() throws Exception {
        java.net.CookieManager cookies = new java.net.CookieManager();
        // The same session cookie goes into both stores, the default Java cookie handler and the
        // WebView cookie manager, because destroySession must empty both.
        CookieHandler.setDefault(cookies);
        cookies.getCookieStore().add(URI.create(login.url()), new HttpCookie("SPSESSION", "1"));
        CookieManager.getInstance().setCookie(login.url(), "SPSESSION=1");
        assertTrue(success(send("destroySession", null)).getBoolean("success"));
        assertNull(CookieManager.getInstance().getCookie(login.url()));
        assertTrue(cookies.getCookieStore().getCookies().isEmpty());
    }

    /** A binding key made before 2019-04 is usable for some seconds after one authentication, which the JWT login can't use. */
    @Test
    public void bindingKeyNeedsMigration201904ForAKeyWithAnAuthenticationWindow() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // A key under the alias binding-key that a user authentication unlocks for 30 seconds;
        // this is the kind of key the plugin reports as needing migration.
        generator.initialize(new KeyGenParameterSpec.Builder("binding-key", KeyProperties.PURPOSE_SIGN)
                .setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(30).build());
        generator.generateKeyPair();
        assertTrue(success(send("bindingKeyNeedsMigration201904", null)).getBoolean("success"));
    }

    @Test
    public void startAuthWithoutBindingFails() throws Exception {
        // No binding was created, so startAuth answers with AuthenticationException caused by
        // BindingDoesNotExistException.
        Web.CordovaResult result = answer(send("startAuth", new JSONObject().put("url", login.url() + "/sp/login")));
        assertFalse(result.success);
        assertEquals("AuthenticationException", result.json().getString("error"));
        assertEquals("BindingDoesNotExistException", result.json().getString("cause"));
    }

    /** The device check runs before the first action: a test-keys build counts as rooted, and the action is refused. */
    @Test
    public void aRootedDeviceIsRefused() throws Exception {
        // The device check treats test-keys build tags as rooted, so even hasBinding is refused.
        ShadowBuild.setTags("test-keys");
        Web.CordovaResult result = answer(send("hasBinding", null));
        assertFalse(result.success);
        assertEquals("UnsupportedDeviceException", result.json().getString("error"));
        assertEquals("DeviceIntegrityException", result.json().getString("cause"));
    }
}
