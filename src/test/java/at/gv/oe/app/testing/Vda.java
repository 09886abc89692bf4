package at.gv.oe.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.RegistrationActivity;
import at.lanrotia.mobsig.library.SL2Activity;
import at.lanrotia.mobsig.library.activity.ViewData;
import at.lanrotia.mobsig.library.fragments.RegistrationStep3TanFragment;
import at.lanrotia.mobsig.library.fragments.SL2PasswordFragment;
import at.lanrotia.mobsig.library.fragments.SL2SignViewFragment;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import standin.SignatureServer;

/**
 * The signature component (VdaCompCordovaPlugin and its screens) as a user goes through it, against
 * the stand-in signature server: for the tests of the plugins that sign with it.
 */
public final class Vda {
    private Vda() {}

    /** A device the component accepts: biometrics available, a fingerprint sensor with an enrolled finger. */
    public static void device() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        Screens.fingerprintSensor();
    }

    /**
     * activateVda for the test environment through the plugin: the registration screens, the key
     * confirmed with the fingerprint, no camera, so the activation code, which the user enters at
     * the server's portal. Returns the plugin's answer.
     */
    public static Web.CordovaResult activate(Bridge bridge, Activity host, SignatureServer server, SignatureServer.Account account)
            throws Exception {
        String id = Web.exec(bridge, "VdaCompCordovaPlugin", "activateVda",
                new JSONArray().put(new JSONObject().put("environment", "T").put("helpTextId", 0)));
        Screens.Started<RegistrationActivity> registration = Screens.next(host, RegistrationActivity.class);
        RegistrationActivity activity = registration.get();
        Screens.click(activity, R.id.buttonNext);
        Screens.touchSensor();
        Screens.click(activity, R.id.buttonActivationCode);
        Screens.screen(activity, RegistrationStep3TanFragment.class);
        String code = Screens.text(activity, R.id.register_4_tan).replace("  -  ", "");
        if (!server.enterActivationCode(account, code)) {
            throw new AssertionError("activation code " + code);
        }
        Screens.click(activity, R.id.buttonNext);
        Screens.returnResult(host, registration);
        return Web.cordovaAnswer(id, 1, 30_000);
    }

    /**
     * The SL2 screens a signature request opens: the password, then the data to sign confirmed
     * with the fingerprint; the SL command goes back to the host.
     */
    public static void confirmSignature(Activity host, String password) throws Exception {
        confirmSignature(host, password, screen -> { });
    }

    /** What the user does on a screen before going on. */
    public interface Step {
        void on(Activity screen) throws Exception;
    }

    /** As above; onSignScreen runs on the screen of the data to sign before it is confirmed. */
    public static void confirmSignature(Activity host, String password, Step onSignScreen) throws Exception {
        Screens.Started<SL2Activity> sl2 = Screens.next(host, SL2Activity.class);
        SL2Activity activity = sl2.get();
        Screens.screen(activity, SL2PasswordFragment.class);
        ((EditText) Screens.view(activity, R.id.sl2_pwd)).setText(password);
        Screens.click(activity, R.id.buttonNext);
        Screens.screen(activity, SL2SignViewFragment.class);
        onSignScreen.on(activity);
        Screens.click(activity, R.id.buttonNext);
        Screens.touchSensor();
        Screens.returnResult(host, sl2);
    }

    /** The document viewer that "Anzeigen" opened, and what the app's WebView client answered its WebView. */
    public static final class Shown {
        public final ViewData viewer;
        public final WebResourceResponse answer;

        Shown(ViewData viewer, WebResourceResponse answer) {
            this.viewer = viewer;
            this.answer = answer;
        }
    }

    /**
     * "Anzeigen" on a sign screen: ViewData opens with the document's URL, and its WebView hands the
     * URL it loads to the app's WebView client (MyWebViewClient), as the WebView does.
     */
    public static Shown showDocument(Activity screen) throws Exception {
        Screens.click(screen, R.id.buttonShow);
        Intent[] started = new Intent[1];
        Web.await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null, 30_000);
        ViewData viewer = Robolectric.buildActivity(ViewData.class, started[0]).setup().get();
        WebView web = viewer.findViewById(R.id.webView);
        return new Shown(viewer, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, shadowOf(web).getLastLoadedUrl()));
    }
}
