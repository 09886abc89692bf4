/*
 * Wraps Spongy Castle AES for byte arrays and Base64 strings in two modes: GCM with a
 * caller-supplied IV, and block-by-block AES with no mode, IV or padding when no IV is passed.
 * Each public method catches InvalidCipherTextException, logs it and returns null, so callers must
 * check for null rather than catch. The string overloads Base64-decode their arguments, decrypt
 * with GCM and return trimmed UTF-8 text.
 */
package at.lanrotia.mobsig.library.util;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.encoders.Base64;

public class AESUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AESUtil.class);

    private AESUtil() {
    }

    private static byte[] cipherData(GCMBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        byte[] clearing = new byte[cipher.getOutputSize(data.length)]; // ist hier groesser bei gcm
        // processBytes returns how many bytes it wrote, so doFinal writes the rest right after
        // them, including the authentication tag when encrypting; when decrypting, a tag mismatch
        // throws InvalidCipherTextException here.
        cipher.doFinal(clearing, cipher.processBytes(data, 0, data.length,
                clearing, 0));
        return clearing;
    }

    private static byte[] decrypt(byte[] input, byte[] key,
                                  byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        // AES keys must be 16, 24 or 32 bytes long; other lengths raise IllegalArgumentException,
        // which the public wrappers do not catch.
        cipher.init(false, new ParametersWithIV(new KeyParameter(
                key), iv));

        return cipherData(cipher, input);
    }

    private static byte[] encrypt(byte[] input, byte[] key,
                                  byte[] iv) throws InvalidCipherTextException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key),
                iv));

        return cipherData(cipher, input);
    }

    public static byte[] decryptAES(byte[] input, byte[] key,
                                    byte[] iv) {
        byte[] clearing = null;

        try {
            // Null is returned when GCM authentication fails, for example because of a wrong key,
            // a wrong IV or altered ciphertext.
            clearing = decrypt(input, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while decrypting ", e);
        }

        return clearing;
    }

    public static String decryptAES(String messageInBase64, String keyInBase64, byte[] iv) {
        byte[] key = Base64.decode(keyInBase64);
        byte[] decrypted = decryptAES(Base64.decode(messageInBase64), key, iv);
        if (decrypted == null) {
            return null;
        }

        // trim() removes leading and trailing characters up to U+0020, including NUL bytes, so any
        // whitespace at either end of the plaintext is lost too.
        return new String(decrypted, Charset.forName("UTF-8")).trim();
    }

    public static String decryptAES(String messageInBase64, String keyInBase64, String ivInBase64) {
        byte[] key = Base64.decode(keyInBase64);
        byte[] decrypted = decryptAES(Base64.decode(messageInBase64), key, Base64.decode(ivInBase64));
        if (decrypted == null) {
            return null;
        }

        return new String(decrypted, Charset.forName("UTF-8")).trim();
    }

    public static byte[] encryptAES(byte[] input, byte[] key,
                                    byte[] iv) {
        byte[] clearing = null;

        try {
            clearing = encrypt(input, key, iv);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }

        return clearing;
    }

    public static byte[] encryptAES(byte[] input, byte[] key) {
        byte[] clearing = null;
        try {
            // With no mode or padding, the input must be a whole number of 16-byte blocks;
            // otherwise doFinal throws DataLengthException, a runtime exception that escapes this
            // catch.
            BufferedBlockCipher cipher = new BufferedBlockCipher(new AESEngine());
            cipher.init(true, new KeyParameter(key));
            clearing = cipherData(cipher, input);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }

        return clearing;
    }

    public static byte[] decryptAES(byte[] input, byte[] key) {
        byte[] clearing = null;
        try {
            BufferedBlockCipher cipher = new BufferedBlockCipher(new AESEngine());
            cipher.init(false, new KeyParameter(key));
            clearing = cipherData(cipher, input);
        } catch (InvalidCipherTextException e) {
            LOGGER.error("exception while encrypting ", e);
        }

        return clearing;
    }

    private static byte[] cipherData(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        // For an unpadded buffered cipher the output size equals the input length, so 32 bytes in
        // gives 32 bytes out.
        byte[] clearing = new byte[cipher.getOutputSize(data.length)];
        cipher.doFinal(clearing, cipher.processBytes(data, 0, data.length,
                clearing, 0));
        return clearing;
    }
}
