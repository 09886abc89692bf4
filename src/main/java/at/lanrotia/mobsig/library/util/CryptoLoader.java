/*
 * Wraps byte data in up to two encryption layers and returns the result Base64-encoded. encrypt
 * applies AES with the caller's key first, then the Android keystore key stored under ALIAS.
 * decrypt peels the layers off in the opposite order. Each layer is optional: AES is skipped when
 * the key is null, and the keystore step is skipped when hasKeyStore reports none. Data must
 * therefore be read back with the same key and the same keystore availability it was written with.
 * Any failing step makes the method return null.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public final class CryptoLoader {
    /**
     * Keystore entry alias used by both encrypt and decrypt.
     */
    public static final String ALIAS = "myKey";
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoLoader.class);

    private CryptoLoader() {
    }

    /**
     * The keystore layer is removed before AES because encrypt adds it last. The result is the
     * Base64 form of the recovered bytes, not a decoded string.
     */
    public static String decrypt(byte[] data, byte[] key, Context context) {
        if (KeystoreUtil.hasKeyStore(context)) {
            data = KeystoreUtil.decryptWithKeystore(ALIAS, data);
            if (data == null) {
                return null;
            }
        }
        if (key != null) {
            data = AESUtil.decryptAES(data, key);
            if (data == null) {
                return null;
            }
        }

        return Base64.toBase64String(data);
    }

    public static String encrypt(byte[] data, byte[] key, Context context) {
        if (key != null) {
            data = AESUtil.encryptAES(data, key);
            if (data == null) {
                return null;
            }
        }
        if (KeystoreUtil.hasKeyStore(context)) {
            byte[] encryptedData = KeystoreUtil.encryptWithKeystore(ALIAS, data);
            if (encryptedData == null) {
                LOGGER.error("Can't encrypt whith keystore, try to reinitialize");
                // After a failed keystore encryption the key is regenerated and encryption retried
                // exactly once; a second failure returns null.
                KeystoreUtil.generateMessageKey(context);
                encryptedData = KeystoreUtil.encryptWithKeystore(ALIAS, data);
                if (encryptedData == null) {
                    LOGGER.error("Reinitializing keystore failed!");
                    return null;
                } else {
                    LOGGER.debug("Reinitialization of keystore successful");
                    data = encryptedData;
                }
            } else {
                data = encryptedData;
            }
        }

        return Base64.toBase64String(data);
    }

}
