/*
 * Every builder except the two registration start steps delegates to generate, passing a command
 * type and alternating tag names and values. generate puts the non-null pairs into a CmdData,
 * encrypts it with the Base64-decoded AES key and a fresh IV, wraps it with OuterMessage, and puts
 * the URL-encoded app token in front. Steps 0 and 1 of registration instead build plain form
 * fields without encryption. Boolean fields always go through flag. An exception inside generate
 * is logged and becomes a null body, so callers must handle null.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the form-encoded request bodies of the ComUtil calls. A usage body is
 * AppToken=..&Command=..&CommandType=.. where Command is the outer envelope around the
 * AES-encrypted CmdData; each builder returns null when the body cannot be built.
 */
public class MessageUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);
    /**
     * Charset name for URLEncoder; its checked exception is the reason encode wraps failures.
     */
    private static final String UTF_8 = "utf-8";

    /**
     * Writes one element holding value as text; a null value gives an empty element.
     */
    public static void addTag(XmlSerializer serializer, String tag, String value) throws IOException {
        // Start and end tag both use the empty namespace, so they always pair up in the caller's
        // serializer.
        serializer.startTag("", tag);
        if (value != null) {
            serializer.text(value);
        }
        serializer.endTag("", tag);
    }

    /**
     * Registration step 0, sent before any key exists.
     */
    public static String getRegStartPostData(Context context, String username, String userAuthToken) {
        // encode turns a null username or token into an empty value, so both keys are always
        // present in the body.
        return "Username=" + encode(username) + "&UserAuthToken=" + encode(userAuthToken);
    }

    /**
     * Registration step 1: the own public value of the key agreement, in the clear.
     */
    public static String getRegStep1PostData(Context context, String appToken, DHData dhData, String password) {
        String data = "AppToken=" + encode(appToken) + "&PubKeyB=" + dhData.getPubKeyB();
        // Password is optional: with null the field is left out entirely rather than sent empty.
        if (password != null) {
            data += "&Password=" + encode(password);
        }
        return data;
    }

    /**
     * Registration step 2 with or without a registration QR code. The CSR of the second-factor
     * key, if one was made, registers that key for later signatures.
     */
    public static String generateStep2Data(String apiKey, Context context, String appToken, String aesKey, String qrCode, String pushId) {
        // The CSR is read from the preferences at build time; if that returns null, generate's
        // null check drops the tag, just as it drops a null QrCode or PushId.
        return generate(apiKey, context, appToken, aesKey, "register", "QrCode", qrCode, "PushId", pushId,
                "SecondFactorCsr", PreferenceData.getSecondFactorSigningKeyCSR(context));
    }

    public static String generateStep15Data(String apiKey, Context context, String appToken, String aesKey, String regCode,
                                            boolean preRegistration, String pushId) {
        // PreRegistration is always sent, as 1 or 0; RegCode, PushId and the CSR are dropped when
        // null.
        return generate(apiKey, context, appToken, aesKey, "eidregister", "RegCode", regCode,
                "PreRegistration", flag(preRegistration), "PushId", pushId,
                "SecondFactorCsr", PreferenceData.getSecondFactorSigningKeyCSR(context));
    }

    public static String generateRegStatus(String apiKey, Context context, String appToken, String aesKey) {
        // With no tags the loop in generate adds nothing, so the body carries an encrypted empty
        // CmdData plus the command type.
        return generate(apiKey, context, appToken, aesKey, "regstatus");
    }

    public static String generateActivationCodeMessage(String apiKey, Context context, String appToken, String aesKey, String pushId) {
        return generate(apiKey, context, appToken, aesKey, "activationcode", "PushId", pushId);
    }

    /**
     * Registers the PEM CSRs of the JSON signature and encryption keys.
     */
    public static String generateSetMessageKeys(String apiKey, Context context, String appToken, String aesKey,
                                                String signatureKeyCsr, String encryptionKeyCsr) {
        return generate(apiKey, context, appToken, aesKey, "setmessagekeys", "SignatureKeyCsr", signatureKeyCsr,
                "EncryptionKeyCsr", encryptionKeyCsr);
    }

    public static String generateUpdatePush(String apiKey, Context context, String appToken, String aesKey, String pushId) {
        // Carries the same PushId tag as generateSetPushIdMessage; only the command type differs,
        // updatepushid here against setpushid.
        return generate(apiKey, context, appToken, aesKey, "updatepushid", "PushId", pushId);
    }

    public static String generateSetPushIdMessage(String apiKey, Context context, String appToken, String aesKey, String pushId) {
        return generate(apiKey, context, appToken, aesKey, "setpushid", "PushId", pushId);
    }

    public static String generateEnablePushIdMessage(String apiKey, Context context, String appToken, String aesKey, boolean enable) {
        // enable true is sent as Enabled=1 and false as Enabled=0.
        return generate(apiKey, context, appToken, aesKey, "enablepushid", "Enabled", flag(enable));
    }

    public static String generateChangeSigningMethod(String apiKey, Context context, String appToken, String aesKey, int signingMethod) {
        // The int is sent as its decimal text under AuthCode; for example, 2 becomes "2".
        return generate(apiKey, context, appToken, aesKey, "changesigningmethod", "AuthCode", String.valueOf(signingMethod));
    }

    public static String generateQuerySigningMethod(String apiKey, Context context, String appToken, String aesKey) {
        return generate(apiKey, context, appToken, aesKey, "querysigningmethod");
    }

    /**
     * The scanned QR code for the TAN entry tan; the session id travels in the URL.
     */
    public static String generateQrData(String apiKey, Context context, String appToken, String aesKey, String tan, String qrCode) {
        return generate(apiKey, context, appToken, aesKey, "qrcode", "Tan", tan, "QrCode", qrCode);
    }

    /**
     * The Base64 second-factor signature for the TAN entry tan; the session id travels in the URL.
     */
    public static String generateSignatureMessage(String apiKey, Context context, String appToken, String aesKey, String tan,
                                                  String signature) {
        return generate(apiKey, context, appToken, aesKey, "signature", "Tan", tan, "Signature", signature);
    }

    public static String generateListTokenMessage(String apiKey, Context context, String appToken, String aesKey) {
        return generate(apiKey, context, appToken, aesKey, "listapptoken");
    }

    public static String generateDeleteTokenMessage(String apiKey, Context context, String appTokenToDelete, String aesKey) {
        // The token to delete fills the AppToken form field; no other app token goes into this
        // body.
        return generate(apiKey, context, appTokenToDelete, aesKey, "deleteapptoken");
    }

    public static String generateGetTanData(String apiKey, Context context, String appToken, String aesKey, String firebaseId) {
        return generate(apiKey, context, appToken, aesKey, "gettan", "FirebaseId", firebaseId);
    }

    /**
     * The caller appends the CommandType.
     */
    public static String generateGetEidInfoCommand(String apiKey, Context context, String appToken, String aesKey, String sessionId) {
        // A null type makes generate return AppToken=..&Command=.. with nothing after it; a
        // failure is then logged as "generating null".
        return generate(apiKey, context, appToken, aesKey, null, "SessionId", sessionId);
    }

    /**
     * The caller appends the CommandType.
     */
    public static String generateGetEidTanCommand(String apiKey, Context context, String appToken, String aesKey, String techId,
                                                  boolean preRegistration) {
        // TechId is dropped when null, while PreRegistration is always present as 1 or 0.
        return generate(apiKey, context, appToken, aesKey, null, "TechId", techId, "PreRegistration", flag(preRegistration));
    }

    public static String generateAcceptContractResponse(String apiKey, Context context, String appToken, String aesKey) {
        return generate(apiKey, context, appToken, aesKey, "acceptcontract");
    }

    public static String generatEidFullMigration(String apiKey, Context context, String appToken, String aesKey, String sessionId,
                                                 boolean withDocument, String documentNumber) {
        // WithDocument is always sent; a null documentNumber is left out. For example,
        // withDocument false with no number sends only SessionId and WithDocument=0.
        return generate(apiKey, context, appToken, aesKey, "eidfullmigration", "SessionId", sessionId,
                "WithDocument", flag(withDocument), "DocumentNumber", documentNumber);
    }

    public static String generatEidUpdateResponseNew(String apiKey, Context context, String appToken, String aesKey, String sessionId) {
        return generate(apiKey, context, appToken, aesKey, "eidconfirmationnew", "SessionId", sessionId);
    }

    public static String generatEidUpdateResponse(String apiKey, Context context, String appToken, String aesKey, String sessionId,
                                                  boolean confirmed, List<Boolean> checkBoxStates) {
        // Each checkbox becomes one digit in list order, with null entries counted as unticked.
        // For example, [true, null, false] gives "100". A null list gives an empty string, which
        // is still sent because it is not null.
        StringBuilder states = new StringBuilder();
        if (checkBoxStates != null) {
            for (Boolean state : checkBoxStates) {
                states.append(flag(Boolean.TRUE.equals(state)));
            }
        }
        return generate(apiKey, context, appToken, aesKey, "eidconfirmation", "SessionId", sessionId,
                "Confirmed", flag(confirmed), "Checkboxes", states.toString());
    }

    public static String generatPwdGetStatus(String apiKey, Context context, String appToken, String aesKey, int bindingCert) {
        // bindingCert is sent as its decimal text.
        return generate(apiKey, context, appToken, aesKey, "pwdresetgetstatus", "BindingCert", String.valueOf(bindingCert));
    }

    public static String generatPwdResetStart(String apiKey, Context context, String appToken, String aesKey, String session) {
        return generate(apiKey, context, appToken, aesKey, "pwdresetstart", "Session", session);
    }

    public static String generatPwdResetPostFinishSig(String apiKey, Context context, String appToken, String aesKey, String session) {
        return generate(apiKey, context, appToken, aesKey, "pwdresetpostfinishsig", "Session", session);
    }

    public static String generatwdResetSendPostTanResponse(String apiKey, Context context, String appToken, String aesKey,
                                                           String session, boolean electronicDelivery) {
        // ElectronicDelivery carries the choice as 1 or 0; Session is dropped when null.
        return generate(apiKey, context, appToken, aesKey, "pwdresetsendposttan", "Session", session,
                "ElectronicDelivery", flag(electronicDelivery));
    }

    public static String generatPwdResetEnterOtp(String apiKey, Context context, String appToken, String aesKey, String session,
                                                 String otp) {
        return generate(apiKey, context, appToken, aesKey, "pwdresetenterotp", "Session", session, "Otp", otp);
    }

    /**
     * The new password, confirmed by the one-time password of the reset letter.
     */
    public static String generatPwdResetChangePwd(String apiKey, Context context, String appToken, String aesKey, String session,
                                                  String newPassword, String otp) {
        return generate(apiKey, context, appToken, aesKey, "pwdresetchangepwd", "Session", session,
                "NewPassword", newPassword, "Otp", otp);
    }

    public static String generatPwdResetFinished(String apiKey, Context context, String appToken, String aesKey, String session) {
        return generate(apiKey, context, appToken, aesKey, "pwdresetfinished", "Session", session);
    }

    /**
     * Encrypts a CmdData holding the name/value pairs of tags (null values are left out) with the
     * session key and wraps it for the server.
     */
    private static String generate(String apiKey, Context context, String appToken, String aesKey, String commandType,
                                   String... tags) {
        // One catch covers failures in decoding, encryption and URL encoding alike; each ends as a
        // logged error and a null body.
        try {
            // A new IV is made for every body, and the same IV goes both to the encryption and
            // into the outer envelope.
            byte[] iv = CryptoUtil.getRandomIV();
            CommandGenerator generator = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.CMD_DATA);
            // tags is read as name, value, name, value. For ("Tan", "12", "QrCode", null), only
            // Tan=12 is added. An odd count makes tags[i + 1] throw, and the catch turns that into
            // null.
            for (int i = 0; i < tags.length; i += 2) {
                if (tags[i + 1] != null) {
                    generator.addTag(tags[i], tags[i + 1]);
                }
            }
            // aesKey arrives as Base64 text and is decoded to raw key bytes here; a decoding error
            // falls into the catch.
            String encData = generator.generateAndEncrypt(Base64.decode(aesKey), iv);
            // URLEncoder throws on a null appToken, so such a call yields a null body.
            String data = "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command="
                    + OuterMessage.generateEncDataCommand(apiKey, context, encData, iv);
            // The command type comes last, for example AppToken=T&Command=C&CommandType=regstatus.
            return commandType == null ? data : data + "&CommandType=" + commandType;
        } catch (Exception e) {
            LOGGER.error("exception generating " + commandType, e);
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // null becomes an empty value rather than the text "null".
            return value == null ? "" : URLEncoder.encode(value, UTF_8);
        } catch (IOException e) {
            // Every Java platform supports UTF-8, so this branch does not occur in practice;
            // rethrowing it unchecked spares the builders a throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String flag(boolean value) {
        // Wire form of every boolean field: true is sent as "1" and false as "0".
        return value ? "1" : "0";
    }
}
