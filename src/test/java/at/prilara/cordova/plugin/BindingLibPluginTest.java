package at.prilara.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.gv.oe.app.testing.AndroidKeyStoreProvider;
import at.gv.oe.app.testing.BiometricSensor;
import at.gv.oe.app.testing.HostActivity;
import at.gv.oe.app.testing.Vda;
import at.gv.oe.app.testing.Web;

import com.getcapacitor.Bridge;

import java.net.CookieHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BindingServer;
import standin.LoginServer;

/** The binding library's jobs through BindingLibPlugin as the web layer calls it, against the stand-in login and binding servers. */
@RunWith(RobolectricTestRunner.class)
public class BindingLibPluginTest {
    private LoginServer login;
    private BindingServer bindings;
    private ActivityController<HostActivity> host;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        Web.prepare();
        AndroidKeyStoreProvider.install();
        Vda.device();
        login = new LoginServer().start();
        bindings = new BindingServer(login, "T").start();
        host = Robolectric.buildActivity(HostActivity.class).setup();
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
        return Web.exec(bridge, "BindingLibPlugin", action, new JSONArray().put(args == null ? new JSONObject() : args));
    }

    private Web.CordovaResult answer(String id) throws Exception {
        return Web.cordovaAnswer(id, 1, 30_000);
    }

    private JSONObject success(String id) throws Exception {
        Web.CordovaResult result = answer(id);
        assertTrue(String.valueOf(result.message), result.success);
        return result.json();
    }

    /** The user scanned the binding QR code shown to them elsewhere; the key is confirmed with the finger. */
    private JSONObject bindWithQrCode() throws Exception {
        String id = send("createQrBinding", new JSONObject().put("url", login.issueBindingQrCode("Erika Musterfrau")));
        BiometricSensor.confirm();
        return success(id);
    }

    @Test
    public void createQrBindingLogsInWithTheQrCodeAndStoresTheCertificate() throws Exception {
        assertFalse(success(send("hasBinding", null)).getBoolean("success"));
        JSONObject info = bindWithQrCode();
        assertEquals("T", info.getString("environment"));
        assertEquals(bindings.serviceUrl("qr"), info.getString("bindingServiceUrl"));
        assertTrue(info.getString("subject"), info.getString("subject").startsWith("CN="));
        assertEquals(info.toString(), success(send("hasBinding", null)).toString());
    }
}
