/*
 * Builds the URL-encoded form bodies for the second-level signing requests. Each public builder
 * draws one random IV, and a private generator puts the command tags into a CommandGenerator and
 * encrypts them with the Base64-decoded stored AES key and that IV. The builder then wraps the
 * result with OuterMessage using the same IV and appends the AppToken, the CommandType and, for
 * session-bound requests, a sid. The private generators rethrow any failure as a RuntimeException,
 * which the public builders catch, log and turn into a null payload. The command numbers used are
 * 20, 21, 22, 23 and 8.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SL2MessageUtil extends MessageUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2MessageUtil.class);

    /**
     * Generates sl2 verify command on the basis of the given parameter
     *
     * @param apiKey
     * @param context
     * @param appToken
     * @param aesKeySave
     * @return
     */
    public static String generateSl2VerifyCommand(String apiKey, Context context, String appToken, String aesKeySave, String content, String returnUrl, String packageName, String packagePubKey) {
        // One IV per payload, shared by the inner encryption and the outer wrapper, so both layers
        // must receive the same array.
        byte[] iv = CryptoUtil.getRandomIV();
        String payload = null;
        try {
            //get the encrypted data
            String command = generateType20Command(context, apiKey, aesKeySave, iv, content, returnUrl, packageName, packagePubKey);
            String encData = OuterMessage.generateEncDataCommand(apiKey, context, command, iv);
            // Only appToken is URL-encoded; encData is appended as returned. A null appToken makes
            // URLEncoder.encode throw, which ends in the catch and a null payload.
            payload = "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + encData + "&CommandType=sl2verifycommand";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return payload;
    }

    /**
     * Generates sl2 first factor command on the basis of the given parameter
     *
     * @param apiKey
     * @param context
     * @param appToken
     * @param aesKeySave
     * @param mobilePhNo
     * @param password
     * @param sessionID
     * @return
     */
    public static String generateSl2FirstFactor(String apiKey, Context context, String appToken, String aesKeySave, String mobilePhNo, String password, String sessionID) {
        String payload = null;

        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String command = generateType21Command(context, apiKey, aesKeySave, iv, mobilePhNo, password);
            //get the encrypted data
            String encData = OuterMessage.generateEncDataCommand(apiKey, context, command, iv);
            // The session id is appended without encoding.
            payload = "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + encData + "&CommandType=sl2firstfactor&sid=" + sessionID;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return payload;
    }

    /**
     * Generates sl2 get next command on the basis of the given parameter
     *
     * @param apiKey
     * @param context
     * @param appToken
     * @param aesKeySave
     * @return
     */
    public static String generateSl2GetNextCommand(String apiKey, Context context, String appToken, String aesKeySave, String sessionId) {
        String payload = null;

        byte[] iv = CryptoUtil.getRandomIV();
        try {
            // Command type 22 has no tags of its own; the generator adds only what
            // CommandGenerator always produces.
            String command = generateEmptyCommand(context, apiKey, aesKeySave, iv, 22);

            String encData = OuterMessage.generateEncDataCommand(apiKey, context, command, iv);
            payload = "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + encData + "&CommandType=sl2requestaction&sid=" + sessionId;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return payload;
    }

    /**
     * Builds the second-factor request: command type 23 carrying the authentication signature and
     * TAN, sent with CommandType sl2secondfactor and the session's sid.
     */
    public static String generateSl2sl2secondfactor(String apiKey, Context context, String appToken, String aesKeySave, String sessionId, String authSignature, String tan) {
        String payload = null;

        byte[] iv = CryptoUtil.getRandomIV();
        try {
            String command = generateType23Command(context, apiKey, aesKeySave, iv, authSignature, tan);

            String encData = OuterMessage.generateEncDataCommand(apiKey, context, command, iv);
            payload = "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + encData + "&CommandType=sl2secondfactor&sid=" + sessionId;
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return payload;
    }

    /**
     * Generates sl2 signatorinfo command on the basis of the given parameter
     *
     * @param apiKey
     * @param context
     * @param appToken
     * @param aesKeySave
     * @return
     */
    public static String generateSl2SignerInfo(String apiKey, Context context, String appToken, String aesKeySave) {
        String payload = null;

        byte[] iv = CryptoUtil.getRandomIV();
        try {
            // Signer info uses command type 8 with no tags, and its payload has no sid.
            String command = generateEmptyCommand(context, apiKey, aesKeySave, iv, 8);

            String encData = OuterMessage.generateEncDataCommand(apiKey, context, command, iv);
            payload = "AppToken=" + URLEncoder.encode(appToken, "utf-8") + "&Command=" + encData + "&CommandType=signatorinfo";
        } catch (Exception e) {
            LOGGER.error("exception", e);
        }
        return payload;
    }

    /**
     * Generate the inner message
     *
     * @param context
     * @param apiKey
     * @param aesKey
     * @param iv
     * @param sl2Command
     * @param returnUrl
     * @param packageName
     * @param packagePubKey
     * @return
     */

    private static String generateType20Command(Context context, String apiKey, String aesKey, byte[] iv, String sl2Command, String returnUrl, String packageName, String packagePubKey) {
        try {
            //Decode the Base64 AES key
            byte[] aesKeyBytes = Base64.decode(aesKey);

            CommandGenerator cmdGen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, "1", "20");
            cmdGen.addTag("sl2command", sl2Command);

            if (returnUrl != null)
                cmdGen.addTag("slIPCReturnUrl", returnUrl);
            cmdGen.addTag("PackageName", packageName);
            cmdGen.addTag("PackagePubKey", packagePubKey);
            return cmdGen.generateAndEncrypt(aesKeyBytes, iv);


        } catch (Exception e) {
            // Wrapping every exception lets the public builder's catch handle it, so any failure
            // here, including bad Base64 in the key, ends as a null payload.
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 21 command carrying the phone number and signature password for the first factor.
     */
    private static String generateType21Command(Context context, String apiKey, String aesKey, byte[] iv, String mobilNo, String password) {
        try {
            //Decode the Base64 AES key
            byte[] aesKeyBytes = Base64.decode(aesKey);

            CommandGenerator cmdGen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, "1", "21");
            cmdGen.addTag("mobilephonenumber", mobilNo);
            cmdGen.addTag("signaturepassword", password);

            return cmdGen.generateAndEncrypt(aesKeyBytes, iv);


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Type 23 command with the AuthenticationSignature and Tan tags.
     */
    private static String generateType23Command(Context context, String apiKey, String aesKey, byte[] iv, String authSignature, String tan) {
        try {
            //Decode the Base64 AES key
            byte[] aesKeyBytes = Base64.decode(aesKey);

            CommandGenerator cmdGen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, "1", "23");
            cmdGen.addTag("AuthenticationSignature", authSignature);
            cmdGen.addTag("Tan", tan);
            return cmdGen.generateAndEncrypt(aesKeyBytes, iv);


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by the untagged commands; typOfCmd becomes the type string, for example 22 gives
     * "22".
     */
    private static String generateEmptyCommand(Context context, String apiKey, String aesKey, byte[] iv,
                                               int typOfCmd) {
        try {
            //Decode the Base64 AES key
            byte[] aesKeyBytes = Base64.decode(aesKey);
            CommandGenerator cmdGen = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA, "1", String.valueOf(typOfCmd));
            return cmdGen.generateAndEncrypt(aesKeyBytes, iv);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
