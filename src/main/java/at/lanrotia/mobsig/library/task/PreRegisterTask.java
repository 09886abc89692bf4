/*
 * Registers the device for eID in the background. It first creates the local keystore keys, then
 * calls ComUtil.doEidRegistration. On an OK reply it stores the returned AES key and app token in
 * PreferenceData and the activation code and its validity in the AppData singleton. onPostExecute
 * passes the PreRegistrationResponse to the callback, and the preregistration flag and host app id
 * go straight through to the server call.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.preferences.AppData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

public class PreRegisterTask extends AsyncTask<Void, Void, Void> {

    private String qrIdentifier;
    private String apiKey;
    private String server;
    private Context context;
    private PreRegistrationResponse registrationResponse;
    private String deviceFriendlyName;
    private final PreRegisterTaskCallback activity;
    private String hostAppId;
    private boolean preregistration;

    public PreRegisterTask(String server, String apiKey, Context context, PreRegisterTaskCallback preRegisterTaskCallback,
                           String qrIdentifier, String deviceFriendlyName, String hostAppId, boolean preregistration) {
        this.server = server;
        this.apiKey = apiKey;
        this.context = context;
        this.activity = preRegisterTaskCallback;
        this.qrIdentifier = qrIdentifier;
        this.deviceFriendlyName = deviceFriendlyName;
        this.hostAppId = hostAppId;
        this.preregistration = preregistration;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Keys are created before any network call, so they exist even if registration then fails.
        initKeystore();

        registrationResponse = ComUtil.doEidRegistration(this.server, this.apiKey, this.context, null, this.qrIdentifier, this.deviceFriendlyName,
                this.hostAppId, this.preregistration);
        if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK) {
            // The AES key is saved first; only if that succeeds are the token and activation data
            // stored, otherwise the status becomes FAILURE and none of the other values are kept.
            if (PreferenceData.setAeskeySave(this.context, registrationResponse.getNewAES(), true)) {
                PreferenceData.setAppToken(context, registrationResponse.getAppToken());
                AppData.getInstance().setActivationCode(registrationResponse.getActivationCode());
                // The validity value is stored as returned, with no conversion.
                AppData.getInstance().setActivationCodeValidity(registrationResponse.getSecondsValid());
            } else
                registrationResponse.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        // activity must be non-null; it is called without a check.
        activity.preRegistrationFinished(registrationResponse);
    }


    /*
     * generate the message keys
     */
    void initKeystore() {
        // generate the message signing key and remember that it exists
        if (KeystoreUtil.generateMessageSigningKey(context)) {
            // The flag is set only when generation reports success; the message key below is
            // generated regardless, and its result does not affect the task.
            PreferenceData.setHasMessageSigningKey(context, true);
        }
        // generate the message key
        KeystoreUtil.generateMessageKey(context);
    }
}
