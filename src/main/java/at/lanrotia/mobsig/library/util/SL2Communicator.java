/*
 * Runs the client side of the second-level signing exchange with the signature server and turns
 * each reply into a typed response object. Each encrypted request method reads the app token and
 * stored AES key from PreferenceData and builds the form body with SL2MessageUtil. It posts that
 * body to the usage URL, then checks the reply for an invalid signature, a network error and the
 * parsed status, in that order. On success it decrypts the payload with the stored key and saves
 * the new AES key the server returns, so each successful call replaces the key the next call
 * reads. submitToken yields the session id that later calls send, submitUserPass and
 * submitSignature yield polling ids, and the two poll methods read plain replies with no
 * encryption.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the logger; everything shared between calls lives in the preferences
 * and the LanroTiaClient singleton.
 */
public class SL2Communicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Communicator.class);

    /**
     * Generates a command and posts it to the server
     *
     * @param server
     * @param context
     * @param apiKey
     * @return SL2Response
     */
    public SL2Response submitToken(String server, String apiKey, Context context, String sl2Command, String returnUrl, String packageName, String packagePubKey) {
        // Starts as failure with code -1, so the early return for a missing key reports failure
        // without any network call.
        SL2Response result = new SL2Response(false, -1, Status.FAILURE);
        String appToken = PreferenceData.getAppToken(context);
        String aesKeySave = PreferenceData.getAeskeySave(context);

        // Only the presence of the token is logged, as "<set>" or "null", never its value.
        LOGGER.debug("sl2verifycommand with appToken=" + (appToken != null ? "<set>" : "null"));
        String commandData = null;
        String errorMsg = null;
        Status returnStatus = Status.FAILURE;
        Integer code = -1;
        // Without the stored key the request can't be encrypted and the reply can't be decrypted,
        // so the method stops before posting.
        if (aesKeySave == null) {
            LOGGER.error("sl2verifycommand AES key is null");
            return result;
        }

        // generateSl2VerifyCommand catches its own exceptions and returns null in that case; the
        // value is passed to postData as it stands.
        String postData = SL2MessageUtil.generateSl2VerifyCommand(apiKey, context, appToken, aesKeySave, sl2Command, returnUrl, packageName, packagePubKey);
        ServerResponse resp = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        // An invalid signature leaves returnStatus at FAILURE and code at -1, so the final mapping
        // builds a failure result.
        if (resp.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else {
            if (resp.hasNetworkError()) {
                returnStatus = Status.NETWORK_ERROR;
            } else {
                // A reply that is neither OK nor a network error nor badly signed also falls
                // through with FAILURE.
                if (resp.isOk()) {
                    EncryptedServerResponse encResponse = XMLUtil.parseBaseResponse(resp.getResponse());
                    code = encResponse.getCode();

                    // The error-with-message check comes before the failure and empty checks, so a
                    // server message is kept even when the failure flag is also set.
                    if (encResponse.isErrorWithMsg()) {
                        errorMsg = XMLUtil.parseErrorMessage(resp.getResponse());
                    } else if (encResponse.hasFailure() || encResponse.isEmpty()) {
                        returnStatus = Status.FAILURE;
                    } else {
                        // The decrypted XML carries both the next AES key and the session id. The
                        // key is parsed first because commandData is then overwritten with the
                        // session id.
                        commandData = AESUtil.decryptAES(encResponse.getEncData(), aesKeySave, encResponse.getIvB64());
                        String newAesKey = XMLUtil.parseAesKey(commandData);
                        commandData = XMLUtil.parseSessionId(commandData);

                        // The status comes from saving the new key, so a failed save turns the
                        // call into a failure even though a session id was parsed.
                        returnStatus = ComUtil.saveNewAesKey(context, newAesKey);
                        LOGGER.debug("enableQrCode parsed data successful");
                    }
                }
            }
        }

        // Example: a network error never sets code, so the result is SL2Response(false, -1,
        // NETWORK_ERROR). A server message yields SL2Response(message, code), and only OK carries
        // the session id.
        if (errorMsg != null) {
            result = new SL2Response(errorMsg, code);
        } else if (returnStatus == Status.OK) {
            result = new SL2Response(true, code);
            result.setSessionId(commandData);
        } else {
            result = new SL2Response(false, code, returnStatus);
        }

        return result;
    }

    /**
     * Generates a command and posts it to the server
     *
     * @param server
     * @param context
     * @param apiKey
     * @return SL2IdResponse
     */
    public SL2IdResponse submitUserPass(String server, String apiKey, Context context, String mobilePhNo, String password, String sessionId) {
        // Default unsuccessful result, returned as is when the stored key is missing.
        SL2IdResponse result = new SL2IdResponse(false);
        String appToken = PreferenceData.getAppToken(context);
        String aesKeySave = PreferenceData.getAeskeySave(context);

        LOGGER.debug("sl2verifycommand with appToken=" + (appToken != null ? "<set>" : "null"));
        String commandData = null;
        Status returnStatus = Status.FAILURE;
        if (aesKeySave == null) {
            LOGGER.error("sl2verifycommand AES key is null");
            return result;
        }
        String pollingId = null;
        // The sessionId from submitToken is sent as the sid parameter together with the encrypted
        // phone number and password.
        String postData = SL2MessageUtil.generateSl2FirstFactor(apiKey, context, appToken, aesKeySave, mobilePhNo, password, sessionId);
        ServerResponse resp = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (resp.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else {
            if (resp.hasNetworkError()) {
                returnStatus = Status.NETWORK_ERROR;
            } else {
                if (resp.isOk()) {
                    EncryptedServerResponse encResponse = XMLUtil.parseBaseResponse(resp.getResponse());
                    // Here a server message is looked for only when the reply is a failure or
                    // empty. The method then returns the default result carrying that message,
                    // without passing through the status mapping below.
                    if (encResponse.hasFailure() || encResponse.isEmpty()) {
                        if (encResponse.isErrorWithMsg()) {
                            String errorMessage = XMLUtil.parseErrorMessage(resp.getResponse());
                            result.setErrorMessage(errorMessage);
                            return result;
                        } else {
                            returnStatus = Status.FAILURE;
                        }
                    } else {
                        commandData = AESUtil.decryptAES(encResponse.getEncData(), aesKeySave, encResponse.getIvB64());
                        String newAesKey = XMLUtil.parseAesKey(commandData);
                        // The polling id is what the caller passes to poll to follow this step.
                        pollingId = XMLUtil.parsePollingId(commandData);

                        returnStatus = ComUtil.saveNewAesKey(context, newAesKey);
                        LOGGER.debug("enableQrCode parsed data successful");
                    }

                }
            }
        }

        // Only OK yields success with the polling id; network error and failure both build
        // SL2IdResponse(false, status).
        if (returnStatus == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(pollingId);
        } else {
            result = new SL2IdResponse(false, returnStatus);
        }

        return result;
    }

    /**
     * Posts the authSignature to the server
     *
     * @param server
     * @param apiKey
     * @param context
     * @param authSignature
     * @return SL2IdResponse
     */
    public SL2IdResponse submitSignature(String server, String apiKey, Context context, String authSignature, String tan, String sessionId) {
        SL2IdResponse result = new SL2IdResponse(false);
        String appToken = PreferenceData.getAppToken(context);
        String aesKeySave = PreferenceData.getAeskeySave(context);

        LOGGER.debug("submitSignature with appToken=" + (appToken != null ? "<set>" : "null"));
        String commandData = null;
        Status returnStatus = Status.FAILURE;
        String pollingId = null;
        if (aesKeySave == null) {
            LOGGER.error("submitSignature AES key is null");
            return result;
        }

        // Sends the authentication signature and TAN for the session opened by submitToken.
        String postData = SL2MessageUtil.generateSl2sl2secondfactor(apiKey, context, appToken, aesKeySave, sessionId, authSignature, tan);
        ServerResponse resp = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (resp.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else {
            if (resp.hasNetworkError()) {
                returnStatus = Status.NETWORK_ERROR;
            } else {
                if (resp.isOk()) {
                    EncryptedServerResponse encResponse = XMLUtil.parseBaseResponse(resp.getResponse());
                    // Unlike submitToken and submitUserPass, no server error message is parsed
                    // here; any failure or empty reply maps to FAILURE.
                    if (encResponse.hasFailure() || encResponse.isEmpty()) {
                        returnStatus = Status.FAILURE;
                    } else {
                        commandData = AESUtil.decryptAES(encResponse.getEncData(), aesKeySave, encResponse.getIvB64());
                        String newAesKey = XMLUtil.parseAesKey(commandData);
                        // As with the first factor, the polling id lets the caller poll for the
                        // outcome of this step.
                        pollingId = XMLUtil.parsePollingId(commandData);

                        returnStatus = ComUtil.saveNewAesKey(context, newAesKey);
                        LOGGER.debug("submitSignature parsed data successful");
                    }

                }
            }
        }

        if (returnStatus == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(pollingId);
        } else {
            result = new SL2IdResponse(false, returnStatus);
        }

        return result;
    }

    /**
     * Plain GET on the polling URL for the given id; nothing is encrypted and no key is rotated. A
     * null reply or an error flag gives an unsuccessful result with finished and waiting left
     * unset. Otherwise finished and waiting are copied from the reply's flags.
     */
    public SL2PollingResponse poll(Context context, String server, String pollingId) {
        String response = LanroTiaClient.getInstance().getData(context, SignatureServerConfig.getPollingURL(server, pollingId));
        SL2PollingResponse result = null;

        if (response == null) {
            result = new SL2PollingResponse(false);
        } else {
            // parseResultBool reads the named flag from the reply XML; the error flag is checked
            // first, so the other two flags are ignored when it is set.
            boolean isError = XMLUtil.parseResultBool("error", response);
            if (isError) {
                result = new SL2PollingResponse(false);
            } else {
                result = new SL2PollingResponse(true);
                if (XMLUtil.parseResultBool("finished", response)) {
                    result.setFinished(true);
                } else {
                    result.setFinished(false);
                }

                if (XMLUtil.parseResultBool("wait", response)) {
                    result.setWaiting(true);
                } else {
                    result.setWaiting(false);
                }
            }
        }
        return result;
    }

    /**
     * Reads from a connection the caller has already opened. No reply, or the flags, map the same
     * way as in the URL variant.
     */
    public SL2PollingResponse poll(Context context, HttpsURLConnection connection) {
        SL2PollingResponse result = null;
        // The reply is read through the client singleton from the connection the caller passed in.
        String response = LanroTiaClient.getInstance().getData(context, connection);
        if (response == null) {
            return new SL2PollingResponse(false);
        }

        boolean isError = XMLUtil.parseResultBool("error", response);
        if (isError) {
            result = new SL2PollingResponse(false);
        } else {
            result = new SL2PollingResponse(true);
            if (XMLUtil.parseResultBool("finished", response)) {
                result.setFinished(true);
            } else {
                result.setFinished(false);
            }

            if (XMLUtil.parseResultBool("wait", response)) {
                result.setWaiting(true);
            } else {
                result.setWaiting(false);
            }
        }

        return result;
    }

    /**
     * Asks the server for the next action of a session. On success the command handed back is the
     * whole decrypted text, not a single parsed element.
     */
    public SL2CommandResponse getNextCommand(String server, String apiKey, Context context, String sessionId) {
        SL2CommandResponse result = new SL2CommandResponse(false);
        String appToken = PreferenceData.getAppToken(context);
        String aesKeySave = PreferenceData.getAeskeySave(context);

        LOGGER.debug("getNextCommand with appToken=" + (appToken != null ? "<set>" : "null"));
        String commandData = null;
        Status returnStatus = Status.FAILURE;
        if (aesKeySave == null) {
            LOGGER.error("getNextCommand AES key is null");
            return result;
        }

        String postData = SL2MessageUtil.generateSl2GetNextCommand(apiKey, context, appToken, aesKeySave, sessionId);
        ServerResponse resp = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (resp.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else {
            if (resp.hasNetworkError()) {
                returnStatus = Status.NETWORK_ERROR;
            } else {
                if (resp.isOk()) {
                    EncryptedServerResponse encResponse = XMLUtil.parseBaseResponse(resp.getResponse());
                    if (encResponse.hasFailure() || encResponse.isEmpty()) {
                        returnStatus = Status.FAILURE;
                    } else {
                        commandData = AESUtil.decryptAES(encResponse.getEncData(), aesKeySave, encResponse.getIvB64());

                        // Only the new key is extracted; commandData itself is left unchanged and
                        // returned below.
                        String newAesKey = XMLUtil.parseAesKey(commandData);

                        returnStatus = ComUtil.saveNewAesKey(context, newAesKey);
                        LOGGER.debug("getNextCommand parsed data successful");

                    }
                }
            }
        }

        // On failure the initial object is kept and only its status is set, so its success flag
        // stays false.
        if (returnStatus == Status.OK) {
            result = new SL2CommandResponse(true);
            result.setCommand(commandData);
        } else result.setStatus(returnStatus);
        return result;
    }

    /**
     * Fetches the signer's data. Unlike the other request methods it returns early at each failed
     * check and also handles a null server response.
     */
    public SL2SignerInfoResponse getSignerInfo(String server, String apiKey, Context context) {
        SL2SignerInfoResponse result = new SL2SignerInfoResponse();
        String appToken = PreferenceData.getAppToken(context);
        String aesKeySave = PreferenceData.getAeskeySave(context);

        LOGGER.debug("getSignerInfo with appToken=" + (appToken != null ? "<set>" : "null"));
        String commandData = null;
        result.setStatus(Status.FAILURE);
        if (aesKeySave == null) {
            LOGGER.error("getSignerInfo AES key is null");
            return result;
        }

        String postData = SL2MessageUtil.generateSl2SignerInfo(apiKey, context, appToken, aesKeySave);
        ServerResponse resp = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (resp == null) {
            LOGGER.error("response is null");
            result.setStatus(Status.FAILURE);
            return result;
        }

        if (resp.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
            result.setStatus(Status.FAILURE);
            return result;
        }

        if (resp.hasNetworkError()) {
            result.setStatus(Status.NETWORK_ERROR);
            return result;
        }

        // A reply that isn't OK leaves the FAILURE status set at the start.
        if (resp.isOk()) {
            EncryptedServerResponse encResponse = XMLUtil.parseBaseResponse(resp.getResponse());
            if (encResponse.hasFailure() || encResponse.isEmpty()) {
                // updateErrorResponse returns the same object it was given, so the cast back to
                // SL2SignerInfoResponse holds.
                result = (SL2SignerInfoResponse) updateErrorResponse(result, encResponse, resp.getResponse());
            } else {
                commandData = AESUtil.decryptAES(encResponse.getEncData(), aesKeySave, encResponse.getIvB64());
                String newAesKey = XMLUtil.parseAesKey(commandData);

                // The result of saving the new key is ignored here, so the status becomes OK even
                // if the save fails.
                ComUtil.saveNewAesKey(context, newAesKey);
                result.setSignatorData(XMLUtil.parseSignatorData(commandData));
                result.setStatus(Status.OK);
                // Error code 0 marks success; on failure the code comes from the server via
                // updateErrorResponse.
                result.setErrorCode(0);
                LOGGER.debug("getSignerInfo parsed data successful");

            }
        }
        return result;
    }


    /**
     * Changes the given result in place and returns it. A reply flagged as error-with-message gets
     * ERROR_WITH_USER_MESSAGE and the parsed message; any other reply gets FAILURE. In both cases
     * the server's code is copied.
     */
    private SL2Response updateErrorResponse(SL2Response result, EncryptedServerResponse encResponse, String response) {
        if (encResponse.isErrorWithMsg()) {
            result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
            result.setErrorMessage(XMLUtil.parseErrorMessage(response));
        } else {
            result.setStatus(Status.FAILURE);
        }
        result.setErrorCode(encResponse.getCode());
        return result;
    }
}
