/*
 * Turns incoming intents into signing commands and sends the outcome back. parseCommand and
 * parseSlIPCReturnUrl read the command and the return address from the intent's data URI. The two
 * handle methods choose which authentication fragment replaces the current one, based on the TAN
 * type. finishSL2Signature ends the flow by passing the redirect URL either to a new viewing
 * activity or back to the calling activity. getUnclassifiedError builds a versioned JSON error
 * response. All methods are static and keep no state of their own; the result code in
 * finishSL2Signature comes from the shared SessionTimer instance.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegQRCodeFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegTanFragment;
import at.lanrotia.mobsig.library.fragments.SignFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.SignQRFragment;
import at.lanrotia.mobsig.library.fragments.SignTanFragment;
import at.lanrotia.mobsig.library.preferences.SessionTimer;

import java.net.URLDecoder;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(SLCommand.class);
    /**
     * Query parameter that carries the command in the recognised URIs; getQueryParameter returns
     * it already percent-decoded.
     */
    private static final String PARAMETER_SL_COMMAND = "slcommand";

    private static final String PARAMETER_SL_IPC_RETURN_URL = "slIPCReturnUrl";
    /**
     * Written unquoted into the error JSON, so the field "v" is a JSON number (10), not a string.
     */
    private static final String PROTOCOL_VERSION = "10";

    /**
     * Parse received intent for SL_Command; vdaapp://setCmd/?slcommand=[encoded xml command]
     *
     * @param intent The received intent (may be null)
     * @return SL-Command as XML String (or null on error)
     */
    public static String parseCommand(Intent intent) {

        // A null intent and an intent without data both yield null, so callers must check the
        // result before using it.
        if (intent == null) {
            LOGGER.error("No intent received");
            return null;
        } else {
            Uri uri = intent.getData();
            if (uri == null) {
                LOGGER.error("Intent has no data");
                return null;
            } else {
                // The prefix checks compare the lowercased URI, so a scheme or host in any letter
                // case matches. A matching URI without a slcommand parameter returns null here
                // rather than falling through to the decoding below.
                if (uri.toString().toLowerCase().startsWith("vdaapp://")) {
                    return uri.getQueryParameter(PARAMETER_SL_COMMAND);
                }

                if (uri.toString().toLowerCase().startsWith("https://www.signature-provider.example")) {
                    return uri.getQueryParameter(PARAMETER_SL_COMMAND);
                }

                if (uri.toString().toLowerCase().startsWith("https://test1.signature-provider.example")) {
                    return uri.getQueryParameter(PARAMETER_SL_COMMAND);
                }

                if (uri.toString().toLowerCase().startsWith("https://hs-abnahme.signature-provider.example")) {
                    return uri.getQueryParameter(PARAMETER_SL_COMMAND);
                }

                // Any other URI is treated as the command itself and the whole string is
                // URL-decoded as UTF-8, e.g. "%3CCmd%2F%3E" becomes "<Cmd/>". A malformed escape
                // such as a trailing "%" throws, is logged and ends in the null at the bottom.
                try {
                    return URLDecoder.decode(uri.toString(), "UTF-8");
                } catch (Exception e) {
                    LOGGER.error("Exception", e);
                }
            }
        }

        return null;
    }

    /**
     * Parse received intent for vdaapp://setCmd/?slIPCReturnUrl=[encoded url]
     *
     * @param intent The received intent (may be null)
     * @return The return url for slcomand response as String (or null on any error)
     */
    public static String parseSlIPCReturnUrl(Intent intent) {
        if (intent == null) {
            LOGGER.error("No intent received");
            return null;
        } else {
            Uri uri = intent.getData();
            if (uri == null) {
                LOGGER.error("Intent has no data");
                return null;
            } else {
                // Unlike parseCommand there is no scheme or host check: the slIPCReturnUrl
                // parameter of any URI is returned, or null when absent.
                return uri.getQueryParameter(PARAMETER_SL_IPC_RETURN_URL);
            }
        }
    }

    /**
     * The fixed code 1000 and its message are passed through unchanged; inResponseTo and
     * transactionID may be null or empty, in which case those fields are left out of the JSON.
     */
    public static String getUnclassifiedError(String inResponseTo, String transactionID) {
        int ERROR_CODE = 1000;
        String ERROR_MESSAGE = "Unklassifizierter Fehler";
        return generateErrorMessage(inResponseTo, transactionID, ERROR_CODE, ERROR_MESSAGE);
    }

    /**
     * Builds the string for error messages depending on the error code provided.
     *
     * @param inResponseTo  the id of the request
     * @param transactionID the transaction id
     * @param errorCode     the error code
     * @param errorMessage  the error message
     * @return error json in string
     */
    private static String generateErrorMessage(String inResponseTo, String transactionID, int errorCode, String errorMessage) {
        // A fresh random UUID per call gives each response its own respID, so two errors for the
        // same request still differ.
        String respId = UUID.randomUUID().toString();
        String errorResultJson = "{\"errorCode\":" + errorCode + "," + "\"errorMessage\":\"" + errorMessage + "\"}";
        String payloadJson = "{\"name\":\"error\",\"result\":" + errorResultJson + "}";
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"v\":" + PROTOCOL_VERSION + ",");
        builder.append("\"respID\":\"" + respId + "\",");
        // Each optional field ends with a comma because payload is always appended last. With
        // inResponseTo "r1", no transaction ID and code 1000 the result is
        // {"v":10,"respID":"<uuid>","inResponseTo":"r1","payload":{"name":"error","result":{"errorCode":1000,"errorMessage":"Unklassifizierter
        // Fehler"}}}.
        if (inResponseTo != null && !inResponseTo.isEmpty()) {
            builder.append("\"inResponseTo\":\"" + inResponseTo + "\",");
        }
        if (transactionID != null && !transactionID.isEmpty()) {
            builder.append("\"transactionID\":\"" + transactionID + "\",");
        }
        builder.append("\"payload\":" + payloadJson + "}");
        return builder.toString();
    }

    //Called after end of SL-Command handling and presence of redirect URL
    public static void finishSL2Signature(BaseAppCompatActivity baseAppCompatActivity, String slCommand) {
        // A missing command and a command without a redirect URL both end in
        // handleError(Status.FAILURE), and the activity is not finished here.
        if (slCommand == null) {
            LOGGER.error("command in null");
            baseAppCompatActivity.handleError(Status.FAILURE);
            return;
        }

        String redirectUrl = XMLUtil.parseRedirectUrl(slCommand);

        if (redirectUrl == null) {
            LOGGER.error("redirectUrl in null");
            baseAppCompatActivity.handleError(Status.FAILURE);
            return;
        }

        try {
            Uri url = Uri.parse(redirectUrl);

            int resultCode;
            // Skipped is checked before aborted, so if both flags are set the caller receives -6.
            // Only when neither is set does it get RESULT_OK.
            if (SessionTimer.Instance().getIdScreenSkipped())
                resultCode = -6; // id screen skipped
            else if (SessionTimer.Instance().getIdScreenAborted())
                resultCode = -7; // id screen aborted
            else
                resultCode = Activity.RESULT_OK;

            LOGGER.debug("finishSignature, received URL " + redirectUrl);
            // When packageName is null the URL is opened with ACTION_VIEW in whatever app handles
            // it. Otherwise it is returned through setResult to the activity that started this
            // one. Both branches attach the same innerResultCode and innerResultHandled extras and
            // then finish the activity.
            if (baseAppCompatActivity.packageName == null) {
                // intent to open the browser/default app
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                intent.putExtra("innerResultCode", resultCode);
                intent.putExtra("innerResultHandled", true);
                // CLEAR_TOP closes any activities above an existing instance of the target in the
                // task instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                baseAppCompatActivity.startActivity(intent);
                baseAppCompatActivity.finish();
            } else {
                Intent intent = new Intent();
                intent.setData(url);
                intent.putExtra("innerResultCode", resultCode);
                intent.putExtra("innerResultHandled", true);
                // The outer result is always RESULT_OK here; the skipped or aborted outcome
                // travels only in the innerResultCode extra.
                baseAppCompatActivity.setResult(Activity.RESULT_OK, intent);
                baseAppCompatActivity.finish();
            }
        } catch (Exception e) {
            // Reports failures such as startActivity finding no app that can view the URL as
            // FAILURE instead of letting them escape.
            LOGGER.error("exception in finishSignature", e);
            baseAppCompatActivity.handleError(Status.FAILURE);
        }
    }

    public static void handleSL1Tan(BaseAppCompatActivity baseAppCompatActivity, String sessionId, TANData tanData) {
        // tanData must not be null, because its type is read for logging before any check.
        LOGGER.debug("handle TAN with type " + tanData.getAuthCodeType() + " eidREgMode=" + baseAppCompatActivity.eidRegMode);
        // In eID registration mode every type except AUTH_CODE_TYPE_EID_Registrierung goes to the
        // status fragment, whatever that type is. The branches below are reached only outside that
        // mode, or for the registration type.
        if (baseAppCompatActivity.eidRegMode && tanData.getAuthCodeType() != TANData.AUTH_CODE_TYPE_EID_Registrierung) {
            FragmentUtil.replaceFragment(baseAppCompatActivity, EIDGetStatusFragment.class);
        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_QR) {
            // Under the isOegv theme the QR and TAN types are refused with handleError(1); the
            // fingerprint and registration types are not affected.
            if (ThemeUtil.isOegv(baseAppCompatActivity.getApplicationContext())) {
                //QR is not available for OÖGV
                baseAppCompatActivity.handleError(1);
            } else {
                SignQRFragment fragment = new SignQRFragment();
                fragment.init(sessionId, tanData);
                FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
            }
        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_TAN) {
            if (ThemeUtil.isOegv(baseAppCompatActivity.getApplicationContext())) {
                //TANs are not available for OÖGV
                baseAppCompatActivity.handleError(1);
            } else {
                SignTanFragment fragment = new SignTanFragment();
                fragment.init(sessionId, tanData);
                FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
            }
        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT) {
            SignFingerprintFragment fragment = new SignFingerprintFragment();
            fragment.init(sessionId, tanData);
            FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_EID_Registrierung) {
            EIDRegTanFragment fragment = new EIDRegTanFragment();
            fragment.init(sessionId, tanData);
            // The flag is set before replaceFragment, so it is already in place when the fragment
            // is attached.
            fragment.fromSL1 = true;
            FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
        } else {
            // Any type not matched above is refused with the same code 1.
            baseAppCompatActivity.handleError(1);
        }
    }

    public static void handleEidTan(BaseAppCompatActivity baseAppCompatActivity, String sessionId, TANData tanData) {
        LOGGER.debug("handle EID-TAN with type " + tanData.getAuthCodeType());
        // isOegv takes precedence over the TAN type, so under that theme the fingerprint fragment
        // is used even for a QR type. Otherwise fingerprint types get the fingerprint fragment and
        // every other type, QR or not, gets the QR code fragment. These fragments receive tanData
        // and sessionId through public fields rather than through init.
        if (ThemeUtil.isOegv(baseAppCompatActivity.getApplicationContext())) {
            // just fingerprint is available
            EIDRegFingerprintFragment fragment = new EIDRegFingerprintFragment();
            fragment.tanData = tanData;
            fragment.sessionId = sessionId;
            FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT) {
            EIDRegFingerprintFragment fragment = new EIDRegFingerprintFragment();
            fragment.tanData = tanData;
            fragment.sessionId = sessionId;
            FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
        } else {
            EIDRegQRCodeFragment fragment = new EIDRegQRCodeFragment();
            fragment.tanData = tanData;
            fragment.sessionId = sessionId;
            FragmentUtil.replaceFragment(baseAppCompatActivity, fragment);
        }
    }
}
