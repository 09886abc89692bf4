/*
 * Builds the URL-encoded command that carries an encrypted payload. EncData holds the given
 * ciphertext and IV holds the Base64 form of the IV; ApiKey and VersKey are appended last. Once
 * the message signing key has been sent to the server, the command also gets a Signature tag made
 * with the keystore key "MessageSigningKey". Any failure surfaces to the caller as an unchecked
 * RuntimeException.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.Library;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.spongycastle.util.encoders.Base64;

public class OuterMessage {

    private static final String TAG_SIGNATURE = "Signature";
    private static final String TAG_IV = "IV";
    private static final String TAG_ENC_DATA = "EncData";

    public static String generateEncDataCommand(String apiKey, Context context, String cipherText, byte[] iv) {
        try {
            CommandGenerator generator = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.COMMAND);
            generator.addUrlEncodedTag(TAG_ENC_DATA, cipherText);
            generator.addUrlEncodedTag(TAG_IV, Base64.toBase64String(iv));

            // sign the encrypted data if the message signing key was sent to the server
            if (PreferenceData.hasMessageSigningKeySendToServer(context)) {
                // The signature covers the raw ciphertext bytes, so cipherText must be Base64 text
                // here; otherwise decoding fails and the RuntimeException path is taken.
                byte[] cipherBytes = Base64.decode(cipherText);
                byte[] signedCipher = KeystoreUtil.signWithKey("MessageSigningKey", cipherBytes);
                generator.addUrlEncodedTag(TAG_SIGNATURE, Base64.toBase64String(signedCipher));
            }

            generator.addUrlEncodedTag("ApiKey", apiKey);
            generator.addUrlEncodedTag("VersKey", Library.getVersionKey(context));

            return generator.generate();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
