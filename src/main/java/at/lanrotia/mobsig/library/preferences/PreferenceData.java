/*
 * Persists the library's activation, key-setup and push-registration state as key/value pairs in
 * Android SharedPreferences. All static getters and setters go through getPreferences. A key that
 * was never written falls back to a default such as false or "", or true for the first-run flag.
 * The AES key is stored only in encrypted Base64 form: setAeskeySave encrypts it through the
 * AppData singleton, and getAeskeySave decrypts it with either a passed-in secret or that
 * singleton's secret. Writes use apply, so in-memory values change at once and the disk write
 * happens in the background.
 */
package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.util.CryptoLoader;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class PreferenceData {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceData.class);
    /**
     * This second file name is used when ThemeUtil.isOegv reports true; see getPreferences.
     */
    private static final String PREFERENCES_NAME = "preferences";
    private static final String PREFERENCES_NAME_OEGV = "mobsig_preferences";

    private static final String KEY_FIRST_RUN = "firstRun";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_AGB_ACCEPTED = "agbAccepted";
    private static final String KEY_AES_KEY = "aeskey";
    private static final String KEY_SEED = "seed";
    private static final String KEY_ITERATIONS = "iterations";
    private static final String KEY_PIN_SET = "isPinSet";
    private static final String KEY_KEYSTORE_INITIALIZED = "keystoreInitialized";
    private static final String KEY_SERVER = "server";
    private static final String KEY_LAST_PHONE_NUMBER = "LastPhoneNumber";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_MESSAGE_SIGNING_KEY_GENERATED = "messageSigningKeyGenerated";
    private static final String KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER = "messageSigningKeySend";
    private static final String KEY_EID_FLAG = "eidFlag";
    private static final String KEY_SECOND_FACTOR_KEY_CSR = "secondFactorKeyCSR";
    private static final String KEY_SECOND_FACTOR_KEY_SEND_TO_SERVER = "secondFactorKeySend";
    private static final String KEY_API_KEY = "apiKey";
    private static final String KEY_PUSH_ID = "pushId";
    private static final String KEY_FIREBASE_ID = "firebaseId";
    private static final String KEY_FIREBASE_UPDATE_REQUIRED = "firebaseUpdateRequired";
    private static final String KEY_TEST_MODE = "testMode";

    private PreferenceData() {
    }

    /**
     * Resets state to first-run defaults. Keys not touched here keep their stored values, such as
     * agbAccepted, seed, iterations, keystoreInitialized, apiKey and testMode.
     */
    public static void clear(Context context) {
        LOGGER.warn("DELETE ALL PREFERENCEDATA");

        setFirstRun(context, true);
        setPinSet(context, false);
        // Both message-signing flags are reset together, so each reports false after a clear.
        setHasMessageSigningKey(context, false);
        setHasMessageSigningKeySendToServer(context, false);
        setSecondFactorSigningKeyCSR(context, "");
        setAppToken(context, "");
        setLastPhoneNumber(context, "");
        setServer(context, "");
        setActivated(context, false);
        // The push and Firebase ids go back to "", which matches their getter defaults, and the
        // update flag goes back to false.
        setPushId(context, "");
        setFirebaseId(context, "");
        setFirebaseUpdateRequired(context, false);
        setEidFlag(context, false);

        // Both getAeskeySave overloads treat an empty AES key as no key, so they return null after
        // this.
        getPreferences(context).edit().putString(KEY_AES_KEY, "").apply();
    }

    public static void setEidFlag(Context context, boolean isOnlineId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_EID_FLAG, isOnlineId);
        editor.apply();
    }

    public static boolean hasEidFlag(Context context) {
        return getPreferences(context).getBoolean(KEY_EID_FLAG, false);
    }

    public static void setActivated(Context context, boolean isActivated) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_ACTIVATED, isActivated);
        editor.apply();
    }

    public static boolean isActivated(Context context) {
        return getPreferences(context).getBoolean(KEY_ACTIVATED, false);
    }

    /**
     * Only ever sets the flag to true; nothing in this class sets it back.
     */
    public static void setAgbAccepted(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_AGB_ACCEPTED, true);
        editor.apply();
    }

    public static boolean hasAgbAccepted(Context context) {
        return getPreferences(context).getBoolean(KEY_AGB_ACCEPTED, false);
    }

    public static boolean hasMessageSigningKey(Context context) {
        return getPreferences(context).getBoolean(KEY_MESSAGE_SIGNING_KEY_GENERATED, false);
    }

    public static void setHasMessageSigningKey(Context context, boolean generated) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_MESSAGE_SIGNING_KEY_GENERATED, generated);
        editor.apply();
    }

    public static boolean hasMessageSigningKeySendToServer(Context context) {
        return getPreferences(context).getBoolean(KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, false);
    }

    public static void setHasMessageSigningKeySendToServer(Context context, boolean messageSigningKeySendToServer) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_MESSAGE_SIGNING_KEY_SEND_TO_SERVER, messageSigningKeySendToServer);
        editor.apply();
    }

    public static String getSecondFactorSigningKeyCSR(Context context) {
        return getPreferences(context).getString(KEY_SECOND_FACTOR_KEY_CSR, "");
    }

    /**
     * clear stores "" here, which is also the default that getSecondFactorSigningKeyCSR returns.
     */
    public static void setSecondFactorSigningKeyCSR(Context context, String secondFactorKeyCsr) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(KEY_SECOND_FACTOR_KEY_CSR, secondFactorKeyCsr);
        editor.apply();
    }

    public static boolean isFirstRun(Context context) {
        // Defaults to true, so a fresh install, where nothing has been written, counts as the
        // first run.
        return getPreferences(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_FIRST_RUN, firstRun);
        editor.apply();
    }

    public static void initSalt(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Eight random bytes, stored Base64-encoded as twelve characters. Calling this again
        // replaces the salt.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        editor.putString(KEY_SEED, Base64.toBase64String(salt));
        editor.apply();
    }

    public static byte[] getSalt(Context context) {
        byte[] salt = null;
        try {
            // A missing seed decodes the empty default. A malformed stored value makes decode
            // throw, and null is returned.
            salt = Base64.decode(getPreferences(context).getString(KEY_SEED, ""));
        } catch (Exception e) {
            // ignore
        }
        return salt;
    }

    public static void setIterations(Context context, int iterations) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(KEY_ITERATIONS, iterations);
        editor.apply();
    }

    public static int getIterations(Context context) {
        // 25000 applies until setIterations stores another count.
        return getPreferences(context).getInt(KEY_ITERATIONS, 25000);
    }

    public static boolean isPinSet(Context context) {
        return getPreferences(context).getBoolean(KEY_PIN_SET, false);
    }

    public static void setPinSet(Context context, boolean pinSet) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_PIN_SET, pinSet);
        editor.apply();
    }

    public static String getAppToken(Context context) {
        return getPreferences(context).getString(KEY_APP_TOKEN, "");
    }

    public static void setAppToken(Context context, String appToken) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(KEY_APP_TOKEN, appToken);
        editor.apply();
    }

    public static String getAeskeySave(Context context, byte[] userSecret) {
        // Same lookup as the one-argument overload, but decrypts with the caller's secret instead
        // of the one held in AppData.
        String encrypedKey = getPreferences(context).getString(KEY_AES_KEY, "");
        String result = null;
        if (encrypedKey != null && !encrypedKey.isEmpty()) {
            // The stored string is Base64-decoded here before CryptoLoader.decrypt, and whatever
            // that call returns is passed back unchanged.
            result = CryptoLoader.decrypt(Base64.decode(encrypedKey), userSecret, context);
        } else {
            // Logged as an error here, while the one-argument overload logs the same case only at
            // debug level.
            LOGGER.error("Key is null or empty, can't decrypt");
        }
        return result;
    }

    // Calls decrypt with userSecret from AppData
    public static String getAeskeySave(Context context) {
        String encrypedKey = getPreferences(context).getString(KEY_AES_KEY, "");
        String result = null;
        if (encrypedKey != null && !encrypedKey.isEmpty()) {
            // AppData.decrypt does the Base64 decoding itself, so the raw stored string is passed.
            result = AppData.getInstance().decrypt(context, encrypedKey);
        } else {
            LOGGER.debug("Key is null or empty");
        }
        return result;
    }

    /**
     * Stores key encrypted with the AppData secret and returns true on success. With checkKeyId, a
     * key equal to the one already stored is refused: stored "abc" and new "abc" gives false and
     * leaves the preference unchanged. An encryption result that is null or empty also gives
     * false.
     */
    public static boolean setAeskeySave(Context context, String key, boolean checkKeyId) {
        boolean hasReceivedTheSameKey = false;

        if (checkKeyId) {
            // Any failure while reading or decrypting the old key is swallowed.
            // hasReceivedTheSameKey then stays false, so the new key is stored.
            try {
                String oldKey = getAeskeySave(context);
                if (oldKey != null) {
                    // If key is null, equals throws, and the catch below treats that as a
                    // different key.
                    hasReceivedTheSameKey = key.equals(oldKey);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        boolean result = false;
        if (checkKeyId && hasReceivedTheSameKey) {
            LOGGER.error("Received the same key from server. New activation required");
        } else {
            // key is expected in Base64, because AppData.encrypt decodes it before encrypting.
            String encrypedKey = AppData.getInstance().encrypt(context, key);
            if (encrypedKey == null || encrypedKey.isEmpty()) {
                LOGGER.error("FATAL ERROR - Can't encrypt key");
            } else {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                editor.putString(KEY_AES_KEY, encrypedKey);
                editor.apply();
                result = true;

                // Only a digest of the key reaches the log, after the write has been queued.
                logReceivedKeyWithId(key);
            }
        }
        return result;
    }

    /**
     * Logs a key id: the SHA-256 of the decoded key bytes as 64 hex digits. BigInteger with signum
     * 1 keeps the value non-negative, and %064x pads leading zeros, so a digest starting with byte
     * 0x00 still yields 64 characters. Any failure, such as invalid Base64, is logged without an
     * id and not rethrown.
     */
    private static void logReceivedKeyWithId(String key) {
        try {
            byte[] k = Base64.decode(key);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(k);
            byte[] digest = sha.digest();
            BigInteger bi = new BigInteger(1, digest);
            String hex = String.format("%064x", bi);
            LOGGER.debug("Stored new key with id " + hex);
        } catch (Exception e) {
            LOGGER.debug("Unable to get Key ID");
            LOGGER.debug("Stored new key");
        }
    }

    public static void setKeystoreInitialized(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_KEYSTORE_INITIALIZED, true);
        editor.apply();
    }

    /**
     * Counterpart of setKeystoreInitialized; clear() calls neither of them.
     */
    public static void setKeystoreUninitialized(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(KEY_KEYSTORE_INITIALIZED, false);
        editor.apply();
    }

    public static boolean isKeystoreInitialized(Context context) {
        return getPreferences(context).getBoolean(KEY_KEYSTORE_INITIALIZED, false);
    }

    /**
     * Picks the preferences file for every accessor: "mobsig_preferences" when
     * ThemeUtil.isOegv(context) is true, otherwise "preferences". The check runs on each call, and
     * values written under one choice are not visible under the other.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (ThemeUtil.isOegv(context)) {
            return context.getSharedPreferences(PREFERENCES_NAME_OEGV, Context.MODE_PRIVATE);
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getLastPhoneNumber(Context context) {
        return getPreferences(context).getString(KEY_LAST_PHONE_NUMBER, "");
    }

    public static void setLastPhoneNumber(Context context, String value) {
        // Routed through the private string setKey helper, like the other setters below.
        PreferenceData.setKey(context, KEY_LAST_PHONE_NUMBER, value);
    }

    public static String getServer(Context context) {
        return getPreferences(context).getString(KEY_SERVER, "");
    }

    public static void setServer(Context context, String value) {
        PreferenceData.setKey(context, KEY_SERVER, value);
    }

    public static String getApiKey(Context context) {
        return getPreferences(context).getString(KEY_API_KEY, "");
    }

    public static void setApiKey(Context context, String value) {
        PreferenceData.setKey(context, KEY_API_KEY, value);
    }

    public static String getPushId(Context context) {
        return getPreferences(context).getString(KEY_PUSH_ID, "");
    }

    public static void setPushId(Context context, String value) {
        PreferenceData.setKey(context, KEY_PUSH_ID, value);
    }


    public static String getFirebaseId(Context context) {
        return getPreferences(context).getString(KEY_FIREBASE_ID, "");
    }

    public static void setFirebaseId(Context context, String value) {
        PreferenceData.setKey(context, KEY_FIREBASE_ID, value);
    }

    public static boolean getFirebaseUpdateRequired(Context context) {
        return getPreferences(context).getBoolean(KEY_FIREBASE_UPDATE_REQUIRED, false);
    }

    public static void setFirebaseUpdateRequired(Context context, boolean value) {
        PreferenceData.setKey(context, KEY_FIREBASE_UPDATE_REQUIRED, value);
    }

    /**
     * Writes a single string under key with apply; the boolean overload below does the same for
     * flags.
     */
    private static void setKey(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void setKey(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    /**
     * Test mode defaults to false and is not reset by clear.
     */
    public static boolean getTestMode(Context context) {
        return getPreferences(context).getBoolean(KEY_TEST_MODE, false);
    }

    public static void setTestMode(Context context, boolean value) {
        PreferenceData.setKey(context, KEY_TEST_MODE, value);
    }

}
