/*
 * Holds process-wide, in-memory session state: the session id, an activation code with its expiry,
 * the TAN list and the user secret that CryptoLoader uses as the key. A single lazily created
 * instance is reached through getInstance, so every caller shares the same fields. Nothing here is
 * persisted. PreferenceData stores values encrypted through encrypt and decrypt, which therefore
 * need setUserSecret to have run first.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;

import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.util.CryptoLoader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class AppData {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppData.class);
    private final List<TANData> tanData = new ArrayList<>();
    private String sessionId = "";
    private String activationCode = null;
    private long activationCodeValidity = 0;

    private byte[] userSecret = null;

    private AppData() {
    }

    /**
     * Resets the session fields but leaves userSecret in place; deleteUserSecret removes it
     * separately.
     */
    public void clear() {
        LOGGER.warn("CLEAR AppData");
        sessionId = "";
        tanData.clear();
        activationCodeValidity=0;
        activationCode = null;
    }

    public static AppData getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setActivationCodeValidity(int validityInSeconds) {
        // Stores an absolute expiry in epoch milliseconds. The 1000L makes the product a long, so
        // 600 seconds gives now plus 600000.
        activationCodeValidity = System.currentTimeMillis() + (validityInSeconds * 1000L);
    }

    public long getActivationCodeValidity() {
        return activationCodeValidity;
    }

    /**
     * Returns the live internal list, so callers read and change the shared state directly.
     */
    public List<TANData> getTanData() {
        return tanData;
    }

    public void setTanData(List<TANData> tanData) {
        // Refills the same list instead of replacing it, so references obtained earlier stay
        // current. A null argument leaves the list empty.
        this.tanData.clear();
        if (tanData != null) {
            this.tanData.addAll(tanData);
        }
    }

    public boolean isUnauthenticated() {
        boolean unauthenticated = userSecret == null || userSecret.length <= 0;
        LOGGER.debug("isUnauthenticated=" + unauthenticated);
        return unauthenticated;
    }

    public void deleteUserSecret() {
        LOGGER.warn("deleteUserSecret");
        this.userSecret = null;
    }

    public String encrypt(Context context, String data) {
        // data must be Base64; its decoded bytes go to CryptoLoader together with the current
        // secret.
        return CryptoLoader.encrypt(Base64.decode(data), this.userSecret, context);
    }

    public String decrypt(Context context, String data) {
        return CryptoLoader.decrypt(Base64.decode(data), this.userSecret, context);
    }

    public void setUserSecret(byte[] userSecret) {
        if(userSecret == null || userSecret.length <=0)
        {
            LOGGER.warn("setUserSecret = null - that's deleteUserSecret");
        }
        this.userSecret = userSecret;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private static final class InstanceHolder {
        /**
         * JVM class initialization creates this once, on the first getInstance call.
         */
        static final AppData INSTANCE = new AppData();
    }

}
