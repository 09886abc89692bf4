/*
 * In the background, first creates the message keys, then runs whichever registration call
 * qrIdentifier selects. On an OK status the returned AES key is stored first. The app token and
 * activation data are kept only if that store succeeds; otherwise the status is rewritten to
 * FAILURE, so the callback never sees OK without a saved key. The callback then runs on the main
 * thread with the same response object.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

/**
 * Generates the local message keys and registers the app with the server: with the identifier of a
 * registration QR code, or (qrIdentifier null) for an activation code. On success it stores the AES
 * key, app token and activation data, like PreRegisterTask.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void> {

    private final String server;
    private final String apiKey;
    private final Context context;
    private final RegisterTaskCallback callback;
    private final String qrIdentifier;
    private final String deviceFriendlyName;
    private final String hostAppId;
    private RegistrationResponse registrationResponse;

    public RegisterTask(String server, String apiKey, Context context, RegisterTaskCallback callback, String qrIdentifier,
                        String deviceFriendlyName, String hostAppId) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.callback = callback;
        this.qrIdentifier = qrIdentifier;
        this.deviceFriendlyName = deviceFriendlyName;
        this.hostAppId = hostAppId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The stored flag is set only when generation reports true; a false result leaves the flag
        // as it was.
        if (KeystoreUtil.generateMessageSigningKey(context)) {
            PreferenceData.setHasMessageSigningKey(context, true);
        }
        // Registration goes ahead whatever this key generation returns.
        KeystoreUtil.generateMessageKey(context);

        if (qrIdentifier == null) {
            registrationResponse = ComUtil.doRegistration(server, apiKey, context, null, deviceFriendlyName, hostAppId);
        } else {
            registrationResponse = ComUtil.doRegistrationQR(server, apiKey, context, null, qrIdentifier, deviceFriendlyName, hostAppId);
        }
        if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
            // Saving the AES key acts as the gate. The token and activation code are written only
            // after it succeeds, so a token is never stored without its key.
            if (PreferenceData.setAeskeySave(context, registrationResponse.getNewAES(), true)) {
                PreferenceData.setAppToken(context, registrationResponse.getAppToken());
                AppData.getInstance().setActivationCode(registrationResponse.getActivationCode());
                AppData.getInstance().setActivationCodeValidity(registrationResponse.getSecondsValid());
            } else {
                registrationResponse.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        callback.registrationFinished(registrationResponse);
    }
}
