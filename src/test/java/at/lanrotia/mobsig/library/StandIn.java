package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.gv.oe.app.testing.AndroidKeyStoreProvider;
import at.gv.oe.app.testing.Web;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.task.RegisterTask;
import at.lanrotia.mobsig.library.util.JsonUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.spongycastle.util.encoders.Base64;

import standin.SignatureServer;

/**
 * Test environment of the signature component: the stand-in signature server with the app's test
 * environment pointed at it (the setting of SignatureServerConfig), the device keystore, one
 * account, and the steps of the activation screens.
 */
final class StandIn {
    static final String SERVER = SignatureServerConfig.TEST_ENVIRONMENT;
    static final String API_KEY = "YOUR_API_KEY";
    static final String PASSWORD = "Passwort1";

    final SignatureServer server;
    final Context context = RuntimeEnvironment.getApplication();
    final SignatureServer.Account account;

    StandIn(SignatureServer server) throws Exception {
        this.server = server;
        AndroidKeyStoreProvider.install();
        server.start();
        server.applySetting();
        PreferenceData.setServer(context, SERVER);
        PreferenceData.setApiKey(context, API_KEY);
        account = server.addAccount("+436641234567", PASSWORD, "Erika", "Musterfrau");
    }

    StandIn() throws Exception {
        this(new SignatureServer());
    }

    void stop() {
        server.stop();
        System.clearProperty(SignatureServerConfig.SETTING_SERVER);
        System.clearProperty(SignatureServerConfig.SETTING_CERTIFICATE);
    }

    /** The second-factor key and its CSR, as the activation screen's biometric step leaves them. */
    void createSecondFactorKey() throws Exception {
        KeystoreUtil.generateSecondFactorKeypair(context);
        PreferenceData.setSecondFactorSigningKeyCSR(context, KeystoreUtil.getCsrAsPem(KeystoreUtil.SECOND_FACTOR_KEY));
    }

    /** Activation with a registration QR code, as RegisterStep3Fragment and RegisterTaskFragment do it. */
    RegistrationResponse activate() throws Exception {
        createSecondFactorKey();
        String qrCode = server.registrationQr(account, 1);
        RegistrationResponse response = await(listener -> new RegisterTask(SERVER, API_KEY, context, listener::accept,
                JsonUtil.parse("qridentifier", qrCode), "Testgerät", "NO_HOST_APP_ID"));
        PreferenceData.setActivated(context, response.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK);
        return response;
    }

    /** The fingerprint screens' signature (Base64): reference value plus nonce with the second-factor key. */
    static String sign(String referenceValue, String nonce) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keyStore.getKey(KeystoreUtil.SECOND_FACTOR_KEY, null));
        signature.update((referenceValue + nonce).getBytes("UTF-8"));
        return Base64.toBase64String(signature.sign());
    }

    /** Runs a task as the app does and returns what it hands its listener, idling the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    static <T> T await(Function<Consumer<T>, AsyncTask<Void, Void, Void>> start) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        start.apply(value -> result.set(new Object[]{value})).execute();
        Web.await(() -> result.get() != null, 30_000);
        return (T) result.get()[0];
    }
}
