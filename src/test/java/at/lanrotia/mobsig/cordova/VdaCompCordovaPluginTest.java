package at.lanrotia.mobsig.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import at.gv.oe.app.testing.AndroidKeyStoreProvider;
import at.gv.oe.app.testing.HostActivity;
import at.gv.oe.app.testing.Screens;
import at.gv.oe.app.testing.Web;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.fragments.RegistrationStep3TanFragment;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
public class VdaCompCordovaPluginTest {
    private SignatureServer server;
    private SignatureServer.Account account;
    private ActivityController<HostActivity> host;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        Web.prepare();
        AndroidKeyStoreProvider.install();
        server = new SignatureServer();
        server.start();
        server.applySetting();
        account = server.addAccount("+436641234567", "Passwort1", "Erika", "Musterfrau");
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Screens.fingerprintSensor();
        host = Robolectric.buildActivity(HostActivity.class).setup();
        bridge = host.get().getBridge();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private JSONObject call(String action, JSONObject args) throws Exception {
        String id = Web.exec(bridge, "VdaCompCordovaPlugin", action, new JSONArray().put(args == null ? new JSONObject() : args));
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        JSONObject answer = result.json();
        answer.put("callbackSuccess", result.success);
        return answer;
    }

    private String send(String action, JSONObject args) throws Exception {
        return Web.exec(bridge, "VdaCompCordovaPlugin", action, new JSONArray().put(args));
    }

    /** Activation with the activation code (no camera): biometric key, code shown, entered in the portal. */
    private void activate() throws Exception {
        String id = send("activateVda", new JSONObject().put("environment", "T").put("helpTextId", 0));
        Screens.Started<RegistrationActivity> registration = Screens.next(host.get(), RegistrationActivity.class);
        RegistrationActivity activity = registration.get();
        Screens.click(activity, R.id.buttonNext);
        Screens.touchSensor();
        Screens.click(activity, R.id.buttonActivationCode);
        Screens.screen(activity, RegistrationStep3TanFragment.class);
        String code = Screens.text(activity, R.id.register_4_tan).replace("  -  ", "");
        assertTrue(server.enterActivationCode(account, code));
        Screens.click(activity, R.id.buttonNext);
        Screens.returnResult(host.get(), registration);
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        assertTrue(result.message.toString(), result.success);
        assertEquals("T", result.json().getString("environment"));
        assertEquals(-1, result.json().getInt("resultCode"));
    }

    @Test
    public void activateVdaWithTheActivationCodeThenStatusAndContractFromTheServer() throws Exception {
        assertFalse(call("isVdaActivated", null).getBoolean("success"));
        activate();
        assertTrue(call("isVdaActivated", null).getBoolean("success"));
        assertEquals("T", call("getVdaEnvironment", null).getString("environment"));
        assertEquals(1, call("getVdaContractType", null).getInt("type"));
        JSONObject info = call("getVdaContractInfo", null);
        assertEquals("Erika", info.getString("firstname"));
        assertEquals("Musterfrau", info.getString("surname"));
        assertEquals(0, call("getVdaEidRegistrationStatus", null).getInt("status"));
    }
}
