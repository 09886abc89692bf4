/*
 * Drives VdaCompCordovaPlugin the way the web layer would, then checks its answers. Each test
 * posts Cordova actions to the Capacitor bridge of a freshly launched MainActivity and steps
 * through the activities the plugin starts using Screens and Vda. It then reads the answer the
 * bridge evaluated in the WebView. Most tests run activate() first and then check both the
 * plugin's answer and the server's records for the account created in setUp.
 */
package at.lanrotia.mobsig.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.gv.oe.app.testing.AndroidKeyStoreProvider;
import at.gv.oe.app.MainActivity;
import at.gv.oe.app.testing.AppStart;
import at.gv.oe.app.testing.Screens;
import at.gv.oe.app.testing.Vda;
import at.gv.oe.app.testing.Web;
import at.lanrotia.mobsig.library.DeregistrationActivity;
import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.SL1Activity;
import at.lanrotia.mobsig.library.fragments.ResetPwdChangePwd;
import at.lanrotia.mobsig.library.fragments.ResetPwdEnterOtp;
import at.lanrotia.mobsig.library.fragments.ResetPwdFinished;
import at.lanrotia.mobsig.library.fragments.ResetPwdPostTanSent;
import at.lanrotia.mobsig.library.fragments.SignFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.SignNoTanFragment;
import at.lanrotia.mobsig.library.fragments.TanListViewFragment;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
/** The jobs of the signature component, each through the plugin and the screens it starts, against the stand-in signature server. */
public class VdaCompCordovaPluginTest {
    /**
     * Rebuilt by setUp for every test, so no test sees another's registration, signatures or
     * password changes.
     */
    private SignatureServer server;
    private SignatureServer.Account account;
    private ActivityController<MainActivity> host;
    private Bridge bridge;

    /**
     * The order matters: the server must be running and hold the account, and Vda.device must
     * enable biometrics, before AppStart.launch. This way the app meets that device and server on
     * its first plugin call. The account's names come back from getVdaContractInfo, and its
     * password is what confirmSignature enters.
     */
    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new SignatureServer();
        server.start();
        server.applySetting();
        account = server.addAccount("+436641234567", "Passwort1", "Erika", "Musterfrau");
        Vda.device();
        host = AppStart.launch();
        bridge = host.get().getBridge();
    }

    /**
     * The app is closed before the server stops, so no plugin request is left pointing at a server
     * that is gone.
     */
    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /**
     * Waits up to 30 s for the first answer and copies the callback's success flag into the
     * payload as "callbackSuccess", so a test can check the flag and the plugin's own fields
     * together. The payload must be a JSON object, or the cast in json() fails. Null args become
     * an empty object in a one-element array.
     */
    private JSONObject call(String action, JSONObject args) throws Exception {
        String id = Web.exec(bridge, "VdaCompCordovaPlugin", action, new JSONArray().put(args == null ? new JSONObject() : args));
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        JSONObject answer = result.json();
        answer.put("callbackSuccess", result.success);
        return answer;
    }

    /**
     * Returns the callback id at once, for actions whose screens the test must drive before any
     * answer arrives.
     */
    private String send(String action, JSONObject args) throws Exception {
        return Web.exec(bridge, "VdaCompCordovaPlugin", action, new JSONArray().put(args));
    }

    /**
     * The helper fails the test unless activation is answered with success, environment "T" (the
     * one Vda.activate requests) and resultCode -1, which is Activity.RESULT_OK.
     */
    private void activate() throws Exception {
        Web.CordovaResult result = Vda.activate(bridge, host.get(), server, account);
        assertTrue(result.message.toString(), result.success);
        assertEquals("T", result.json().getString("environment"));
        assertEquals(-1, result.json().getInt("resultCode"));
    }

    @Test
    public void activateVdaWithTheActivationCodeThenStatusAndContractFromTheServer() throws Exception {
        // Checking before activation shows that isVdaActivated changes only through activate().
        // The later calls read what the server holds for the account from setUp.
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

    /** SL2: signer info, password, polling, data to sign with the biometric key, and the SL command for the caller. */
    @Test
    public void createSignatureRunsTheSl2FlowAndReturnsTheSlCommand() throws Exception {
        activate();
        // The command is nested inside a redirect payload, and the whole container is sent as one
        // string in "sl2Command".
        JSONObject command = new JSONObject().put("name", "createCAdES").put("params", new JSONObject().put("content", "SGFsbG8="));
        JSONObject container = new JSONObject().put("v", 10).put("reqID", "req-1").put("transactionID", "tx-1")
                .put("payload", new JSONObject().put("name", "redirect").put("params", new JSONObject()
                        .put("url", "vdaapp://sl20").put("command", command).put("IPCRedirect", true)));
        String id = send("createSignature", new JSONObject().put("sl2Command", container.toString()));
        // Answers the password screen with the account's password and confirms the data to sign
        // with the fingerprint.
        Vda.confirmSignature(host.get(), account.password);
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        assertTrue(result.message.toString(), result.success);
        assertEquals("POST", result.json().getString("method"));
        // The answer is the SL command for the caller: a POST to a URL ending in "sl20/result"
        // that carries the request's "tx-1" as slTransactionID.
        assertTrue(result.json().getString("url").endsWith("sl20/result"));
        assertEquals("tx-1", result.json().getJSONObject("reqParams").getString("slTransactionID"));
    }

    /**
     * SL1: the open signature listed, its reference shown, its document (a page from the request) shown, confirmed
     * with the fingerprint; closing counts as success.
     */
    @Test
    public void showVdaSignaturesConfirmsTheOpenSignature() throws Exception {
        activate();
        // Opens one signature on the server before showVdaSignatures, so the SL1 screen goes
        // straight to the fingerprint confirmation of that signature.
        SignatureServer.Tan tan = server.requestSignature(account, "Vertrag 4711", 2);
        String id = send("showVdaSignatures", new JSONObject().put("helpTextId", 0));
        Screens.Started<SL1Activity> sl1 = Screens.next(host.get(), SL1Activity.class);
        SL1Activity activity = sl1.get();
        Screens.screen(activity, SignFingerprintFragment.class);
        // The reference is expected with its digits spaced, as the screen shows it.
        assertTrue(Screens.text(activity, R.id.sl2_tan_reference_value).contains("4 7 1 1"));
        Vda.Shown document = Vda.showDocument(activity);
        // The WebView client's answer is read in full as UTF-8 and must be an HTML page naming
        // both the request and the account holder.
        String page = new String(document.answer.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("text/html", document.answer.getMimeType());
        assertTrue(page, page.contains("Vertrag 4711") && page.contains("Erika Musterfrau"));
        Screens.click(activity, R.id.buttonNext);
        Screens.touchSensor();
        // After the fingerprint, a dialog must be confirmed before the screen without a TAN
        // appears.
        Screens.confirmDialog();
        Screens.screen(activity, SignNoTanFragment.class);
        // The name may be filled in only after the fragment resumes, so the test polls instead of
        // reading once.
        Web.await(() -> ((TextView) activity.findViewById(R.id.surname)).getText().toString().equals("Musterfrau"), 30_000);
        assertTrue(tan.confirmed);
        Screens.click(activity, R.id.buttonBack);
        Screens.returnResult(host.get(), sl1);
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        assertTrue(result.success);
        // Leaving with Back after confirming is answered as success with resultCode 5.
        assertEquals(5, result.json().getInt("resultCode"));
    }

    /** A push opens the list of open signatures; closing it there reaches the caller as a cancellation. */
    @Test
    public void handleVdaPushListsTheOpenSignaturesAndClosingCancels() throws Exception {
        activate();
        // Two open requests must give exactly two rows in the list the push opens.
        server.requestSignature(account, "Antrag 1", 2);
        server.requestSignature(account, "Antrag 2", 2);
        String id = send("handleVdaPush", new JSONObject().put("pushData", "{}"));
        Screens.Started<SL1Activity> sl1 = Screens.next(host.get(), SL1Activity.class);
        Screens.screen(sl1.get(), TanListViewFragment.class);
        assertEquals(2, ((ListView) Screens.view(sl1.get(), R.id.tan_list_list)).getAdapter().getCount());
        // Closing through the menu ends SL1 without a signature; the plugin reports this as a
        // failure with error "VdaResultException".
        shadowOf(sl1.get()).clickMenuItem(R.id.action_close);
        Screens.returnResult(host.get(), sl1);
        Web.CordovaResult result = Web.cordovaAnswer(id, 1, 30_000);
        assertFalse(result.success);
        assertEquals("VdaResultException", result.json().getString("error"));
    }

    /** Reset: start confirmed, letter sent; with the letter's code, confirmed again and the new password set. */
    @Test
    public void resetPasswordByLetterToTheNewPassword() throws Exception {
        activate();
        // The first round, without "otp", starts the reset and ends once the letter has been sent;
        // its answer is success.
        String id = send("resetPassword", new JSONObject().put("bindingExists", false));
        Screens.Started<PwdResetActivity> reset = Screens.next(host.get(), PwdResetActivity.class);
        Screens.click(reset.get(), R.id.pwd_reset_start);
        Screens.screen(reset.get(), SignFingerprintFragment.class);
        Screens.click(reset.get(), R.id.buttonNext);
        Screens.touchSensor();
        Screens.screen(reset.get(), ResetPwdPostTanSent.class);
        Screens.click(reset.get(), R.id.pwd_ok);
        Screens.returnResult(host.get(), reset);
        assertTrue(Web.cordovaAnswer(id, 1, 30_000).success);

        // The second round passes the letter's code from the account, so the OTP screen appears;
        // its dialog is confirmed and a fingerprint unlocks the password change.
        id = send("resetPassword", new JSONObject().put("bindingExists", false).put("otp", account.postalOtp));
        reset = Screens.next(host.get(), PwdResetActivity.class);
        Screens.screen(reset.get(), ResetPwdEnterOtp.class);
        Screens.confirmDialog();
        Screens.screen(reset.get(), SignFingerprintFragment.class);
        Screens.click(reset.get(), R.id.buttonNext);
        Screens.touchSensor();
        Screens.screen(reset.get(), ResetPwdChangePwd.class);
        ((EditText) Screens.view(reset.get(), R.id.pwd_reset_new_pwd)).setText("NeuesPasswort2");
        ((EditText) Screens.view(reset.get(), R.id.pwd_reset_new_pwd2)).setText("NeuesPasswort2");
        Screens.click(reset.get(), R.id.buttonNext);
        Screens.screen(reset.get(), ResetPwdFinished.class);
        Screens.click(reset.get(), R.id.pwd_ok);
        Screens.returnResult(host.get(), reset);
        assertTrue(Web.cordovaAnswer(id, 1, 30_000).success);
        // The account object reflects the password the server now holds, proving the new password
        // reached it.
        assertEquals("NeuesPasswort2", account.password);
    }

    /** Deactivation on its screen deletes the app token on the server and the local data. */
    @Test
    public void destroyVdaDeactivatesOnTheDeregistrationScreen() throws Exception {
        activate();
        // The app token is read before deactivation, because afterwards the local data no longer
        // holds it.
        String appToken = PreferenceData.getAppToken(RuntimeEnvironment.getApplication());
        String id = send("destroyVda", new JSONObject());
        Screens.Started<DeregistrationActivity> deregistration = Screens.next(host.get(), DeregistrationActivity.class);
        Screens.click(deregistration.get(), R.id.buttonNext);
        Screens.returnResult(host.get(), deregistration);
        JSONObject answer = Web.cordovaAnswer(id, 1, 30_000).json();
        assertTrue(answer.getBoolean("success"));
        // Both sides are checked: the server has no registration for the token, and the plugin
        // reports not activated.
        assertNull(server.registration(appToken));
        assertFalse(call("isVdaActivated", null).getBoolean("success"));
    }

    /** Silent deletion needs no screen; the server forgets the app token. */
    @Test
    public void destroyVdaSilentDeletesWithoutAScreen() throws Exception {
        activate();
        String appToken = PreferenceData.getAppToken(RuntimeEnvironment.getApplication());
        assertTrue(call("destroyVdaSilent", null).getBoolean("success"));
        // The plugin can answer before the server has dropped the token, so the test polls for the
        // deletion.
        Web.await(() -> server.registration(appToken) == null, 30_000);
        assertFalse(call("isVdaActivated", null).getBoolean("success"));
    }

    @Test
    public void pushTokenAndPushSwitchReachTheServer() throws Exception {
        activate();
        String appToken = PreferenceData.getAppToken(RuntimeEnvironment.getApplication());
        assertTrue(call("setPushToken", new JSONObject().put("pushToken", "token-1")).getBoolean("success"));
        // The token update is polled for; the push switch is then asserted directly once its call
        // has been answered.
        Web.await(() -> "token-1".equals(server.registration(appToken).pushId), 30_000);
        assertTrue(call("enableVdaPush", new JSONObject().put("enable", false)).getBoolean("success"));
        assertFalse(server.registration(appToken).pushEnabled);
    }

    @Test
    public void isDeviceSupportedFollowsTheBiometrics() throws Exception {
        // This runs without activation. Turning biometrics off between the two calls shows the
        // answer is not cached.
        assertTrue(call("isDeviceSupported", null).getBoolean("success"));
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertFalse(call("isDeviceSupported", null).getBoolean("success"));
    }

    /** A mistake of the caller: an action the plugin does not know is answered with an error naming it. */
    @Test
    public void unknownActionIsAnError() throws Exception {
        // The action name is deliberately unknown; the error message repeats it after "Action: ".
        JSONObject answer = call("activateVdaNow", null);
        assertFalse(answer.getBoolean("callbackSuccess"));
        assertEquals("Action: activateVdaNow", answer.getString("error-message"));
    }
}
