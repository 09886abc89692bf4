/*
 * Static handlers for the signature server's requests. Each public method reads or receives an app
 * token and AES key, builds a form body through MessageUtil and posts it with LanroTiaClient to a
 * URL from SignatureServerConfig. It then maps the reply onto a status or result object. Many
 * replies are parsed by XMLUtil into an encrypted envelope whose payload is decrypted with the
 * current AES key; that payload often carries a replacement key, which is stored in PreferenceData
 * so that the next call loading the key from preferences uses it. Registration runs in a fixed
 * order: step 0 yields a session id and app token, step 1 derives an AES key through a
 * Diffie-Hellman agreement, and a final plain, QR or eID step registers under that session.
 * Several handlers catch every exception and return null, so callers must handle null as well as
 * the status values.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.KeyResponse;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.QuerySigningMethodResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.dataClasses.Step1Data;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is used for server communication responses.
 */
public class ComUtil {

	/**
	 * The class cannot be instantiated; every field and method is static and is reached through
	 * the class name.
	 */
	private ComUtil() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ComUtil.class);

	/**
	 * Step numbers that doRegistrationStep2Eid passes to
	 * SignatureServerConfig.getActivationStepURL: 15 when preRegistration is true, 14 otherwise.
	 */
	private static int STEP_15_EID_VORREG = 15;
	private static int STEP_14_EID_REG = 14;

	/**
	 * Sends the signature and encryption key CSRs for the stored app token, using the stored AES
	 * key. Returns true only when the reply is OK, the envelope neither reports failure nor is
	 * empty, and the decrypted payload has been parsed for a new key that is handed to
	 * PreferenceData. Every other path yields false, including an invalid signature or a network
	 * error; those two cases only add their own log line.
	 */
	public static boolean setMessageKeys(String server, String apiKey, Context context, String signatureKeyCsr,
			String encryptionKeyCsr) {

		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		boolean success = true;
		// Logs only whether the token exists and never its value; the same masking recurs in the
		// other handlers.
		LOGGER.debug("addMessageKeys with appToken=" + (appToken != null ? "<set>" : "null"));
		String data = MessageUtil.generateSetMessageKeys(apiKey, context, appToken, aesKey, signatureKeyCsr, encryptionKeyCsr);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		// Only an OK reply is parsed. The envelope is then rejected if it reports a failure or
		// carries no data.
		if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				LOGGER.error("esr.hasFailure() || esr.isEmpty()");
				success = false;
			} else {
				// The payload is decrypted with the key that was current before this call and the
				// IV sent in the envelope. The key parsed from the payload replaces the stored
				// one, so later calls must read it back from preferences rather than reuse the
				// value held here.
				final String newAESKey = XMLUtil.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
				PreferenceData.setAeskeySave(context, newAESKey, true);
				LOGGER.debug("updatePushID parsed data successful");
			}
		} else {
			success = false;
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
			} else if (serverResponse.hasNetworkError()) {
				LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
			}
		}

		return success;
	}

	/**
	 * Same request flow as setMessageKeys, but the app token and AES key are supplied by the
	 * caller instead of being loaded from PreferenceData. The result comes from early returns
	 * rather than a flag. A failed or empty envelope, an invalid signature, a network error and
	 * any other non-OK reply each return false. Only a stored rotated key reaches the final true.
	 */
	public static boolean updatePushID(String server, String apiKey, Context context, String appToken,
			String aesKey, String pushID) {

		LOGGER.debug("updatePushID with appToken=" + (appToken != null ? "<set>" : "null"));
		String data = MessageUtil.generateUpdatePush(apiKey, context, appToken, aesKey, pushID);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				LOGGER.error("esr.hasFailure() || esr.isEmpty()");
				return false;
			}
			// The rotated key is written straight to PreferenceData, so a caller that passed its
			// own aesKey must reload it from preferences for the next request.
			final String newAESKey = XMLUtil.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
			PreferenceData.setAeskeySave(context, newAESKey, true);
			LOGGER.debug("updatePushID parsed data successful");
		} else {
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
				return false;
			}

			// A network error is only logged; this case and any other non-OK reply share the false
			// returned below.
			if (serverResponse.hasNetworkError()) {
				LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
			}
			return false;
		}

		return true;
	}

	/**
	 * The status ladder here is shared by setPushId and enablePushId. A missing stored AES key
	 * returns FAILURE before any message is built or sent. An invalid signature is logged and
	 * keeps FAILURE, and a network error gives NETWORK_ERROR. An OK reply gives FAILURE on a
	 * failed or empty envelope, and otherwise whatever saveNewAesKey returns. A reply that matches
	 * none of the three checks also keeps FAILURE.
	 */
	public static Status changeSigningMethod(String server, String apiKey, Context context, int signingMethod) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("changeSigningMethod with appToken=" + (appToken != null ? "<set>" : "null"));
		// FAILURE is the default that every branch which does not set a status falls back to.
		Status status = Status.FAILURE;

		if (aesKey == null) {
			return status;
		}
		String data = MessageUtil.generateChangeSigningMethod(apiKey, context, appToken, aesKey, signingMethod);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		// The order of these checks decides which outcome wins if more than one flag is set on the
		// response: invalid signature first, then network error, then OK.
		if (serverResponse.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (serverResponse.hasNetworkError()) {
			status = Status.NETWORK_ERROR;
		} else if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				status = Status.FAILURE;
			} else {
				final String newAESKey = XMLUtil.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
				// saveNewAesKey turns a null parsed key or a failed store into FAILURE, so OK here
				// means that the rotated key is persisted.
				status = saveNewAesKey(context, newAESKey);
				LOGGER.debug("changeSigningMethod parsed data successful");
			}
		}
		return status;
	}

	/**
	 * Uses the same ladder as changeSigningMethod but returns a QuerySigningMethodResponse. On a
	 * missing key or an invalid signature, the freshly constructed object is returned with
	 * whatever status its constructor sets.
	 */
	public static QuerySigningMethodResponse querySigningMethod(String server, String apiKey, Context context) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("querySigningMethod with appToken=" + (appToken != null ? "<set>" : "null"));
		QuerySigningMethodResponse result = new QuerySigningMethodResponse();

		if (aesKey == null) {
			return result;
		}
		String data = MessageUtil.generateQuerySigningMethod(apiKey, context, appToken, aesKey);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		if (serverResponse.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (serverResponse.hasNetworkError()) {
			result.status = Status.NETWORK_ERROR;
		} else if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				result.status = Status.FAILURE;
			} else {
				// The payload is decrypted once and parsed twice: once for the next AES key and
				// once for the auth-code flag. The flag is filled in even when storing the key
				// fails, so callers should check the status before trusting it.
				String decData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
				final String newAESKey = XMLUtil.parseAesKey(decData);
				result.status = saveNewAesKey(context, newAESKey);
				result.authCode = XMLUtil.parseUseAuthCode(decData);
				LOGGER.debug("querySigningMethod parsed data successful");
			}
		}
		return result;
	}

	/**
	 * The session id becomes part of the usage URL, while the TAN and QR code travel in the message
	 * body.
	 */
	public static QRStatus sendQrCode(String server, String apiKey, Context context, String tan,
			String qrCode, String sessionId) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("sendQrCode with appToken=" + (appToken != null ? "<set>" : "null"));
		// Starts from FAILURE. A missing AES key is only logged and keeps that status, and no
		// request is made.
		QRStatus status = QRStatus.FAILURE;

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			// The two-argument getUsageURL overload places the session id in the URL.
			String url = SignatureServerConfig.getUsageURL(server, sessionId);
			String data = MessageUtil.generateQrData(apiKey, context, appToken, aesKey, tan, qrCode);
			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (serverResponse.hasNetworkError()) {
				status = QRStatus.NETWORK_ERROR;
			} else if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				// Code 100 is tested first and maps to WRONG_QR_CODE. After that, only an empty
				// envelope or a null EncData gives FAILURE before decryption is attempted.
				if (esr.isCode(100)) {
					status = QRStatus.WRONG_QR_CODE;
				} else if (esr.isEmpty()) {
					status = QRStatus.FAILURE;
				} else if (esr.getEncData() == null) {
					status = QRStatus.FAILURE;
				} else {
					String decData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					// parseQrDataResponse supplies the next AES key. OK requires both a non-null
					// key and a store that saveNewAesKey reports as OK; otherwise the result is
					// FAILURE.
					final String newAESKey = XMLUtil.parseQrDataResponse(decData);
					if (newAESKey != null && saveNewAesKey(context, newAESKey) == Status.OK) {
						status = QRStatus.OK;
						LOGGER.debug("sendQrCode parsed data successful");
					} else {
						LOGGER.error("Error parsing AES key");
						status = QRStatus.FAILURE;
					}
				}
			}
		}
		return status;
	}

	/**
	 * The session id is placed in the usage URL and the TAN and signature go in the body. The
	 * status rules match changeSigningMethod.
	 */
	public static Status submitSignature(String server, String apiKey, Context context, String tan,
			String signature, String sessionId) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("submitSignature with appToken=" + (appToken != null ? "<set>" : "null"));
		// Starts from FAILURE. A missing stored key is logged and keeps that status without
		// posting anything.
		Status status = Status.FAILURE;

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server, sessionId);
			String data = MessageUtil.generateSignatureMessage(apiKey, context, appToken, aesKey, tan,
					signature);
			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (serverResponse.hasNetworkError()) {
				status = Status.NETWORK_ERROR;
			} else if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.hasFailure() || esr.isEmpty()) {
					status = Status.FAILURE;
				} else {
					final String newAESKey = XMLUtil
							.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
					// On success the status is OK only when the rotated key from the decrypted
					// payload has been stored.
					status = saveNewAesKey(context, newAESKey);
					LOGGER.debug("enableQrCode parsed data successful");
				}
			}
		}
		return status;
	}

	/**
	 * Builds the list-token message for the stored app token and posts it to the plain usage URL.
	 * The initial AppInfoResponse is returned on every path except full success. It gets
	 * NETWORK_ERROR for a network error, FAILURE for a failed or empty envelope, and its
	 * constructor status for a missing key or invalid signature.
	 */
	public static AppInfoResponse listAppToken(String server, String apiKey, Context context) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("listAppToken with appToken=" + (appToken != null ? "<set>" : "null"));
		AppInfoResponse result = new AppInfoResponse();

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server);
			String data = MessageUtil.generateListTokenMessage(apiKey, context, appToken, aesKey);
			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (serverResponse.hasNetworkError()) {
				result.status = Status.NETWORK_ERROR;
			} else if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.hasFailure() || esr.isEmpty()) {
					result.status = Status.FAILURE;
				} else {
					// The app info and the next AES key come from the same decrypted payload, so
					// it is decrypted once and reused.
					final String decryptData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					final String newAESKey = XMLUtil.parseAesKey(decryptData);
					// The app info is parsed only after the rotated key is stored. If the store
					// fails, the initial object is returned without any parsed data.
					if (saveNewAesKey(context, newAESKey) == Status.OK) {
						result = XMLUtil.parseAppInfoResponse(decryptData);
						LOGGER.debug("AppInfoResponse parsed successfully");
					} else {
						LOGGER.error("AppInfoResponse failed to set AES Key");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only the AES key is read from preferences. The token to delete goes to
	 * generateDeleteTokenMessage in the position that other handlers use for the caller's own app
	 * token. The status ladder matches changeSigningMethod, except that a missing key is logged
	 * before FAILURE is returned.
	 */
	public static Status deleteAppToken(String server, String apiKey, Context context, String appTokenToDelete) {
		String aesKey = PreferenceData.getAeskeySave(context);

		// Logs whether the token to delete is set, not the caller's own token.
		LOGGER.debug("deleteAppToken with appToken=" + (appTokenToDelete != null ? "<set>" : "null"));
		Status status = Status.FAILURE;

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server);
			String data = MessageUtil.generateDeleteTokenMessage(apiKey, context, appTokenToDelete, aesKey);
			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (serverResponse.hasNetworkError()) {
				status = Status.NETWORK_ERROR;
			} else if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.hasFailure() || esr.isEmpty()) {
					status = Status.FAILURE;
				} else {
					final String newAESKey = XMLUtil
							.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
					// The returned status reflects the key store, so OK means that the delete was
					// accepted and the next key is saved.
					status = saveNewAesKey(context, newAESKey);
					LOGGER.debug("enableQrCode parsed data successful");
				}
			}
		}
		return status;
	}

	/**
	 * Convenience overload that loads the app token and AES key from PreferenceData and delegates
	 * to the five-argument form.
	 */
	public static TANResponse getTan(String server, String apiKey, Context context) {
		return getTan(server, apiKey, context, PreferenceData.getAppToken(context),
				PreferenceData.getAeskeySave(context));
	}

	/**
	 * With a null or empty app token, no request is made; the status is whatever
	 * setStatusFromServerCode maps 101 to. Otherwise, an invalid signature and any unrecognised
	 * reply give FATAL, a network error gives NETWORK_ERROR, and an OK reply is handed to
	 * parseTanResponse.
	 */
	public static TANResponse getTan(String server, String apiKey, Context context, String appToken, String aesKey) {

		LOGGER.debug("getTan with appToken=" + (appToken != null ? "<set>" : "null"));
		TANResponse result = new TANResponse();

		// The stored Firebase id becomes part of the TAN request body.
		String firebaseId = PreferenceData.getFirebaseId(context);

		if (appToken == null || appToken.isEmpty()) {
			result.setStatusFromServerCode(101);
			return result;
		}

		String data = MessageUtil.generateGetTanData(apiKey, context, appToken, aesKey, firebaseId);
		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		if (response.hasInvalidSignature()) {
			LOGGER.error("Signature invalid");
			result.setStatus(TANResponseStatus.FATAL);
		} else if (response.hasNetworkError()) {
			LOGGER.error("No response received, return network error");
			result.setStatus(TANResponseStatus.NETWORK_ERROR);
		} else if (response.isOk()) {
			// The placeholder result is discarded; parseTanResponse builds its own TANResponse
			// from the raw reply.
			result = parseTanResponse(context, aesKey, response.getResponse());
		} else {
			// A reply that is neither OK nor flagged as a signature or network problem ends as
			// FATAL here, whereas the Status-based handlers would keep FAILURE.
			result.setStatus(TANResponseStatus.FATAL);
		}

		return result;
	}

	/**
	 * Shared by getTan and getEidTan. A successful envelope is decrypted with the given key and
	 * parsed into the TAN result. An error with a message becomes USER_MESSAGE, with the text
	 * parsed from the raw, undecrypted reply. Any other code is mapped through
	 * setStatusFromServerCode, and when that marks the token locked, the PIN error details are
	 * also read from the raw reply.
	 */
	private static TANResponse parseTanResponse(Context context, String aesKey, String input) {
		TANResponse result = new TANResponse();
		EncryptedServerResponse esr = XMLUtil.parseBaseResponse(input);
		// isSuccess is the gate here, rather than the hasFailure and isEmpty pair that the other
		// handlers use.
		if (esr.isSuccess()) {
			final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
			result = XMLUtil.parseTanDataResponse(responseString);
			LOGGER.debug("getTan parsed data successful");

			// A NeedKey flag in the decrypted payload clears the preference recording that the
			// message signing key was sent to the server; the parsed TAN result is still returned.
			if (XMLUtil.hasNeedKeyFlag(responseString)) {
				LOGGER.warn("Server set NeedKey flag for signature");
				PreferenceData.setHasMessageSigningKeySendToServer(context, false);
			}
		} else {
			// Both error branches log the same text and differ only in how the result is filled: a
			// server message on one side, a code-derived status on the other.
			if (esr.isErrorWithMsg()) {
				LOGGER.error("code should be '0' instead it is " + esr.getCode());
				result.setStatus(TANResponseStatus.USER_MESSAGE);
				result.errorMessage = XMLUtil.parseErrorMessage(input);
			} else {
				LOGGER.error("code should be '0' instead it is " + esr.getCode());
				result.setStatusFromServerCode(esr.getCode());
				// The PIN error details are parsed only when the status derived from the code
				// marks the token locked.
				if (result.isTockenLocked()) {
					result.pinError = XMLUtil.parsePinError(input);
				}
			}
		}
		return result;
	}

	// ---------------------------------------------AUTHENTICATION
	// OF______EID---------------------------------------------------------------
	public static EidStatusResponse GetIdStatus(Context context, String apiKey, String appToken, String aesKey,
			String sessionID, String server) {
		// Starts from an EidStatusResponse with FAILURE. An OK reply is classified as a
		// user-message error, as a failed or empty envelope, or else decrypted and parsed into a
		// new EidStatusResponse. Any exception makes the method return null instead of a result.
		EidStatusResponse result = new EidStatusResponse(Status.FAILURE);
		try {
			String data = MessageUtil.generateGetEidInfoCommand(apiKey, context, appToken, aesKey, sessionID);
			// A non-empty session id selects the eidreqstatusqr command; a null or empty one
			// selects eidreqstatus.
			if (sessionID != null && !sessionID.isEmpty()) {
				// The command parameter is appended after MessageUtil has built the form body, so
				// it joins the body with an ampersand.
				data += "&CommandType=eidreqstatusqr";
			} else {
				data += "&CommandType=eidreqstatus";
			}

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				// Tested before the generic failure check so that a server message wins. Only the
				// status is set, and the message text itself is not copied into the result.
				if (esr.isErrorWithMsg()) {
					result.status = Status.ERROR_WITH_USER_MESSAGE;
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.status = Status.FAILURE;
				} else {

					String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					result = XMLUtil.parseEidStatusResponse(responseString);
					LOGGER.debug("GetIdStatus parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.status = Status.NETWORK_ERROR;
			} else if (response.hasInvalidSignature()) {
				result.status = Status.FAILURE;
			}
		} catch (Exception e) {
			// Any exception, from building the message to parsing the payload, is swallowed and
			// turns into null.
			return null;
		}

		return result;
	}

	// ---------------------------------------------EID
	// MIGRATION------------------------------------------------------------------
	public static SL2IdResponse EidFullMigration(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID, boolean withDocument, String documentNumber) {
		// Shared by the eID and PIN reset handlers: start from an unsuccessful result, then post.
		// On an OK reply, a user-message error maps to ERROR_WITH_USER_MESSAGE with the server
		// text, and a failed or empty envelope maps to FAILURE. Otherwise the payload is
		// decrypted, the rotated AES key is stored and a successful result is built. If storing
		// the key fails, the unsuccessful initial object is returned. Any exception returns null.
		SL2IdResponse result = new SL2IdResponse(false);
		try {

			// withDocument and documentNumber are passed through to MessageUtil, which serialises
			// them into the body.
			String data = MessageUtil.generatEidFullMigration(apiKey, context, appToken, aesKey, sessionID,
					withDocument, documentNumber);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
					// This failure branch also records the envelope code on the result, so a
					// caller can tell failures apart.
					result.setErrorCode(esr.getCode());
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					// The success result is a new object, so nothing set on the initial result
					// carries over.
					result = new SL2IdResponse(true);
					result.setStatus(Status.OK);
					// The polling id comes from the same decrypted payload that carried the AES
					// key.
					String pollingId = XMLUtil.parsePollingId(responseString);
					result.setPollingId(pollingId);
					LOGGER.debug("EidFullMigration parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static SL2IdResponse EidConfirmationNew(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID) {
		// Follows EidFullMigration without document details and without recording the envelope
		// code on failure. Success carries the polling id from the decrypted payload.
		SL2IdResponse result = new SL2IdResponse(false);
		try {
			String data = MessageUtil.generatEidUpdateResponseNew(apiKey, context, appToken, aesKey, sessionID);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new SL2IdResponse(true);
					result.setStatus(Status.OK);
					String pollingId = XMLUtil.parsePollingId(responseString);
					result.setPollingId(pollingId);
					LOGGER.debug("EidConfirmationNew parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static SL2IdResponse EidConfirmation(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID, boolean isConfirmed, List<Boolean> checkBoxStates) {
		// Same flow again. The confirmation flag and the check-box states are handed to
		// MessageUtil, which builds them into the request body.
		SL2IdResponse result = new SL2IdResponse(false);
		try {

			String data = MessageUtil.generatEidUpdateResponse(apiKey, context, appToken, aesKey, sessionID, isConfirmed,
					checkBoxStates);
			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new SL2IdResponse(true);
					result.setStatus(Status.OK);
					String pollingId = XMLUtil.parsePollingId(responseString);
					result.setPollingId(pollingId);
					LOGGER.debug("EidConfirmation parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	// ---------------------------------------------PIN
	// RESET------------------------------------------------------------------------
	public static PwdResetEnterOtpResponse PwdResetEnterOtp(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID, String otp) {
		// Sends the OTP for the reset session. Success is signalled only by the two-argument
		// constructor, and no payload fields beyond the AES key are read.
		PwdResetEnterOtpResponse result = new PwdResetEnterOtpResponse(false);
		try {
			String data = MessageUtil.generatPwdResetEnterOtp(apiKey, context, appToken, aesKey, sessionID, otp);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetEnterOtpResponse(true, Status.OK);
					LOGGER.debug("PwdResetEnterOtp parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetFinishedResponse PwdResetFinished(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID) {
		// Same flow as the eID handlers. After the key is stored, the decrypted XML is parsed
		// again as a document to read the first status and stateIssue elements.
		PwdResetFinishedResponse result = new PwdResetFinishedResponse(false);
		try {
			String data = MessageUtil.generatPwdResetFinished(apiKey, context, appToken, aesKey, sessionID);
			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetFinishedResponse(true, Status.OK);

					// The rotated key is already saved at this point, so an exception while
					// reading these elements still leaves the new key in preferences while the
					// method returns null.
					Document doc = XMLUtil.getDocument(responseString);
					result.setPwdResetStatus(XMLUtil.getFirstElement(doc, "status"));
					result.setStateIssue(XMLUtil.getFirstElement(doc, "stateIssue"));

					LOGGER.debug("PwdResetFinishedResponse parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetSetPwdResponse PwdResetChangePwd(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID, String newPwd, String otp) {
		// The new password and the OTP travel together in the body. On success, the first
		// pollingId element of the decrypted payload is copied into the result.
		PwdResetSetPwdResponse result = new PwdResetSetPwdResponse(false);
		try {
			String data = MessageUtil.generatPwdResetChangePwd(apiKey, context, appToken, aesKey, sessionID, newPwd, otp);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetSetPwdResponse(true, Status.OK);

					Document doc = XMLUtil.getDocument(responseString);
					result.setPollingId(XMLUtil.getFirstElement(doc, "pollingId"));

					LOGGER.debug("PwdResetChangePwd parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetStatusResponse PwdResetGetStatus(Context context, String apiKey, String appToken, String aesKey,
			String server, int bindingCert) {
		// Identifies the binding certificate by an int rather than by a session id. On success it
		// copies six elements from the decrypted payload into a new result.
		PwdResetStatusResponse result = new PwdResetStatusResponse(false);
		try {
			String data = MessageUtil.generatPwdGetStatus(apiKey, context, appToken, aesKey, bindingCert);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

				// The envelope code is recorded before branching, so error results carry it. The
				// success path builds a new object, and the code set here is not copied to it.
				result.setErrorCode(esr.getCode());

				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetStatusResponse(true, Status.OK);

					// Each field is the text of the first element with that name; parsing is
					// delegated to XMLUtil.getFirstElement.
					Document doc = XMLUtil.getDocument(responseString);
					result.setPwdResetStatus(XMLUtil.getFirstElement(doc, "status"));
					result.setLockedUntil(XMLUtil.getFirstElement(doc, "lockedUntil"));
					result.setSession(XMLUtil.getFirstElement(doc, "session"));
					result.setElectronicDelivery(XMLUtil.getFirstElement(doc, "electronicDelivery"));
					result.setResetCodeDT(XMLUtil.getFirstElement(doc, "resetCodeDT"));
					result.setFirstFactorId(XMLUtil.getFirstElement(doc, "firstFactorId"));

					LOGGER.debug("PwdResetGetStatus parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetStartResponse PwdResetStart(Context context, String apiKey, String appToken, String aesKey,
			String server, String sessionID) {
		// Opens a reset for the given session. Success reads nothing from the payload beyond the
		// rotated key.
		PwdResetStartResponse result = new PwdResetStartResponse(false);
		try {
			String data = MessageUtil.generatPwdResetStart(apiKey, context, appToken, aesKey, sessionID);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetStartResponse(true, Status.OK);
					LOGGER.debug("PwdResetStart parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetSendPostTanResponse PwdResetSendPostTan(Context context, String apiKey, String appToken,
			String aesKey, String server, String sessionID, boolean electronicDeliveryAllowed) {
		// The electronicDeliveryAllowed flag is passed into the body. On success, the first
		// trackingLink element is copied into the result.
		PwdResetSendPostTanResponse result = new PwdResetSendPostTanResponse(false);
		try {
			String data = MessageUtil.generatwdResetSendPostTanResponse(apiKey, context, appToken, aesKey, sessionID,
					electronicDeliveryAllowed);
			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetSendPostTanResponse(true, Status.OK);
					Document doc = XMLUtil.getDocument(responseString);
					result.setTrackingLink(XMLUtil.getFirstElement(doc, "trackingLink"));

					LOGGER.debug("PwdResetSendPostTan parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static PwdResetPostFinishSigResponse PwdResetPostFinishSig(Context context, String apiKey, String appToken,
			String aesKey, String server, String sessionID) {
		// Closes the reset for the session with the same envelope handling. Success reads only the
		// rotated key.
		PwdResetPostFinishSigResponse result = new PwdResetPostFinishSigResponse(false);
		try {
			String data = MessageUtil.generatPwdResetPostFinishSig(apiKey, context, appToken, aesKey, sessionID);
			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {

					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

					final String newAESKey = XMLUtil.parseAesKey(responseString);
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}
					result = new PwdResetPostFinishSigResponse(true, Status.OK);
					LOGGER.debug("PwdResetPostFinishSig parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	// ------------------------------------------ EID PRE - REGISTRATION
	// -------------------------------------------------------------
	public static TANResponse getEidTan(Context context, String apiKey, String appToken, String aesKey,
			String server, String techId, boolean preRegistration) {
		// Same TAN flow as getTan but without the app-token guard or the Firebase id. techId and
		// the preRegistration flag go into the body, and the flag also selects the appended
		// command type. Any exception returns null instead of a TANResponse.
		TANResponse result = new TANResponse();
		try {
			String data = MessageUtil.generateGetEidTanCommand(apiKey, context, appToken, aesKey, techId, preRegistration);

			// true selects eidgettanprereg and false selects eidgeteidtan; the parameter is
			// appended after the generated body.
			if (preRegistration) {
				data += "&CommandType=eidgettanprereg";
			} else {
				data += "&CommandType=eidgeteidtan";
			}
			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (response.hasInvalidSignature()) {
				LOGGER.error("Signature invalid");
				result.setStatus(TANResponseStatus.FATAL);
			} else if (response.hasNetworkError()) {
				LOGGER.error("No response received, return network error");
				result.setStatus(TANResponseStatus.NETWORK_ERROR);
			} else if (response.isOk()) {
				result = parseTanResponse(context, aesKey, response.getResponse());
			} else {
				result.setStatus(TANResponseStatus.FATAL);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static BasicResponse acceptContract(Context context, String server, String apiKey, String appToken,
			String aesKey) {
		// Starts from FAILURE with a BasicResponse. Unlike the handlers that swap in a new object,
		// success sets OK on this same instance, and only after the rotated key is stored.
		BasicResponse result = new BasicResponse(Status.FAILURE);
		try {
			String data = MessageUtil.generateAcceptContractResponse(apiKey, context, appToken, aesKey);

			String url = SignatureServerConfig.getUsageURL(server);
			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

			if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
				if (esr.isErrorWithMsg()) {
					result.setStatus(Status.ERROR_WITH_USER_MESSAGE);
					result.setErrorMessage(esr.getErrorMessage());
				} else if (esr.hasFailure() || esr.isEmpty()) {
					LOGGER.error("responseString failure");
					result.setStatus(Status.FAILURE);
				} else {
					final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					final String newAESKey = XMLUtil.parseAesKey(responseString);
					// If the key store fails, the object is returned still marked FAILURE, since
					// no status has been set on this path.
					if (saveNewAesKey(context, newAESKey) != Status.OK) {
						return result;
					}

					result.setStatus(Status.OK);

					LOGGER.debug("acceptContract parsed data successful");

				}
			} else if (response.hasNetworkError()) {
				result.setStatus(Status.NETWORK_ERROR);
			} else if (response.hasInvalidSignature()) {
				result.setStatus(Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	public static ActivationCodeResponse getActivationCode(String server, String apiKey, Context context,
			String appToken, String aesKey) {
		// Posts to the activation-code URL with the stored push id. Code 106 is checked first and
		// maps to ERROR_CODE_106. A failed or empty envelope or an invalid signature gives ERROR,
		// a network error gives NETWORK_ERROR, and success replaces the result with the parsed
		// payload.
		LOGGER.debug("getActivationCode with appToken=" + (appToken != null ? "<set>" : "null"));
		String pushID = PreferenceData.getPushId(context);
		ActivationCodeResponse result = new ActivationCodeResponse();
		final String url = SignatureServerConfig.getActivationCodeURL(server);
		String data = MessageUtil.generateActivationCodeMessage(apiKey, context, appToken, aesKey, pushID);
		ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, data);

		if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
			if (esr.isCode(106)) {
				result.status = KeyResponse.ResponseStatus.ERROR_CODE_106;
			} else if (esr.hasFailure() || esr.isEmpty()) {
				LOGGER.error("responseString failure");
				result.status = KeyResponse.ResponseStatus.ERROR;
			} else {

				final String responseString = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());

				// The decrypted payload is parsed into a new ActivationCodeResponse, so the status
				// comes from XMLUtil rather than from this method.
				result = XMLUtil.parseActivationCodeResponse(responseString);
				LOGGER.debug("getActivationCode parsed data successful");

			}
		} else if (response.hasNetworkError()) {
			result.status = KeyResponse.ResponseStatus.NETWORK_ERROR;
		} else if (response.hasInvalidSignature()) {
			result.status = KeyResponse.ResponseStatus.ERROR;
		}

		return result;
	}

	public static RegistrationResponse doRegistration(String server, String apiKey, Context context,
			String password, String username, String flow) {
		// Runs steps 0, 1 and 2 in order, each feeding the next: step 0 supplies the session id
		// and app token, and step 1 supplies the AES key. The first step whose status is not OK
		// ends the run, returning that status and error message. On success the response pairs
		// step 0's app token with the new AES key, activation code and validity seconds from step
		// 2.
		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData step0 = doRegistrationStep0(server, context, username, flow);
		if (step0.getStatus() != Status.OK) {
			return new RegistrationResponse(step0.getStatus(), step0.getErrorMessage());
		}
		Step1Data step1 = doRegistrationStep1(server, context, step0, password);
		if (step1.getStatus() != Status.OK) {
			return new RegistrationResponse(step1.getStatus(), step1.getErrorMessage());
		}
		// The AES key passed here is the one agreed in step 1, not a value from preferences.
		Step2Data step2 = doRegistrationStep2(server, apiKey, context, step0.getSessionID(), step0.getAppToken(),
				step1.getAes());
		if (step2.getStatus() != Status.OK) {
			return new RegistrationResponse(step2.getStatus(), step2.getErrorMessage());
		}

		LOGGER.debug("=== Registration successful ===");
		return new RegistrationResponse(step0.getAppToken(), step2.getNewAES(), step2.getActivationCode(),
				step2.getSecondsValid());
	}

	public static RegistrationResponse doRegistrationQR(String server, String apiKey, Context context,
			String password, String qrCode, String username, String flow) {
		// Same sequence as doRegistration, but step 2 is the QR variant. That variant sends the QR
		// code and returns only a new AES key, with fixed values for the other Step2Data fields.
		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData step0 = doRegistrationStep0(server, context, username, flow);
		if (step0.getStatus() != Status.OK) {
			return new RegistrationResponse(step0.getStatus(), step0.getErrorMessage());
		}
		Step1Data step1 = doRegistrationStep1(server, context, step0, password);
		if (step1.getStatus() != Status.OK) {
			return new RegistrationResponse(step1.getStatus(), step1.getErrorMessage());
		}
		Step2Data step2 = doRegistrationStep2QR(server, apiKey, context, step0.getSessionID(), step0.getAppToken(),
				step1.getAes(), qrCode);
		if (step2.getStatus() != Status.OK) {
			return new RegistrationResponse(step2.getStatus(), step2.getErrorMessage());
		}

		LOGGER.debug("=== Registration successful ===");
		return new RegistrationResponse(step0.getAppToken(), step2.getNewAES(), step2.getActivationCode(),
				step2.getSecondsValid());
	}

	public static PreRegistrationResponse doEidRegistration(String server, String apiKey, Context context,
			String password, String regCode, String username, String flow, boolean preRegistration) {
		// Steps 0 and 1 run as usual, followed by the eID step. Failures from steps 0 and 1 are
		// reduced to a bare status, and their error messages are not passed on. An
		// ERROR_WITH_USER_MESSAGE from the eID step keeps its text through the message-only
		// constructor.
		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData step0 = doRegistrationStep0(server, context, username, flow);
		if (step0.getStatus() != Status.OK) {
			return new PreRegistrationResponse(step0.getStatus());
		}
		Step1Data step1 = doRegistrationStep1(server, context, step0, password);
		if (step1.getStatus() != Status.OK) {
			return new PreRegistrationResponse(step1.getStatus());
		}

		PreRegistrationResponse preRegistrationResponse = doRegistrationStep2Eid(server, apiKey, context,
				step0.getSessionID(), step0.getAppToken(), step1.getAes(), regCode, preRegistration);
		// The user-message case is tested before the generic non-OK case; otherwise its text would
		// be lost in the status-only constructor.
		if (preRegistrationResponse.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
			return new PreRegistrationResponse(preRegistrationResponse.getErrorMessage());
		} else if (preRegistrationResponse.getStatus() != Status.OK) {
			return new PreRegistrationResponse(preRegistrationResponse.getStatus());
		}
		LOGGER.debug("=== Registration successful ===");
		return new PreRegistrationResponse(step0.getAppToken(), preRegistrationResponse.getNewAES(),
				preRegistrationResponse.getActivationCode(), preRegistrationResponse.getSecondsValid());
	}

	/**
	 * Do the step 0 request to get the session id.
	 *
	 * @param server
	 *            server config key
	 * @param context
	 *            for simple objects
	 * @return InitialRegistrationData with the status of the request
	 */
	private static InitialRegistrationData doRegistrationStep0(final String server, Context context,
			final String username, final String userAuthToken) {
		// Callers pass their flow value as userAuthToken.
		final String url = SignatureServerConfig.getActivationStep0URL(server);
		LOGGER.debug("url for doRegistrationStep0: " + url);
		String regStartData = MessageUtil.getRegStartPostData(context, username, userAuthToken);
		LOGGER.debug("data for doRegistrationStep0: " + regStartData);

		InitialRegistrationData result;
		// The null check comes first because every later branch calls a method on the response.
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, regStartData);
		if (serverResponse == null) {
			LOGGER.error("doRegistrationStep0() serverResponse is null");
			result = new InitialRegistrationData(Status.FAILURE);
		} else if (serverResponse.hasInvalidSignature()) {
			LOGGER.error("doRegistrationStep0() invalid signature");
			result = new InitialRegistrationData(Status.FAILURE);
		} else if (serverResponse.hasNetworkError()) {
			LOGGER.error("doRegistrationStep0() network error");
			result = new InitialRegistrationData(Status.NETWORK_ERROR);
		} else if (serverResponse.isErrorWithMsg()) {
			LOGGER.error("doRegistrationStep0() invalid case");
			String errMsg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
			result = new InitialRegistrationData(Status.ERROR_WITH_USER_MESSAGE, errMsg);
		} else if (serverResponse.isOk()) {
			// The parsed object supplies the session id and app token used by the later steps, and
			// the data that CryptoUtil.doKeyAgreement works from in step 1.
			result = XMLUtil.parseInitialRegistrationData(serverResponse.getResponse());
			LOGGER.debug("doRegistrationStep0() successful");
		} else {
			LOGGER.error("doRegistrationStep0() invalid case");
			result = new InitialRegistrationData(Status.FAILURE);
		}

		return result;
	}

	/**
	 * Do step 1, diffie hellman protocol
	 *
	 * @param server
	 *            server config key
	 * @param context
	 *            for simple objects
	 * @param step0data
	 *            step 0 data
	 * @param password
	 *            password
	 * @return step 1 data object with the status of the request
	 */
	private static Step1Data doRegistrationStep1(final String server, Context context,
			InitialRegistrationData step0data, final String password) {

		LOGGER.debug("do registration step 1");

		Step1Data step1Data;
		// The key agreement runs locally on the step 0 data before any request. A null result
		// fails the step without contacting the server.
		DHData dhData = CryptoUtil.doKeyAgreement(step0data);
		if (dhData == null) {
			LOGGER.error("dhData null");
			step1Data = new Step1Data(Status.FAILURE);
		} else {
			// The step 1 URL embeds the session id from step 0, which ties this request to that
			// registration.
			final String url = SignatureServerConfig.getActivationStep1URL(server, step0data.getSessionID());
			final String data = MessageUtil.getRegStep1PostData(context, step0data.getAppToken(), dhData, password);
			// The request body, built from the password, is logged only when ThemeUtil.isOegv
			// reports false.
			if (!ThemeUtil.isOegv(context))
				LOGGER.debug("SENDING " + data);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
			if (serverResponse == null) {
				LOGGER.error("response step 1  serverResponse is null");
				step1Data = new Step1Data(Status.FAILURE);
			} else if (serverResponse.hasInvalidSignature()) {
				LOGGER.error("response step 1 invalid signature");
				step1Data = new Step1Data(Status.FAILURE);
			} else if (serverResponse.hasNetworkError()) {
				LOGGER.error("response step 1 network error");
				step1Data = new Step1Data(Status.NETWORK_ERROR);
			} else if (serverResponse.isErrorWithMsg()) {
				LOGGER.error("doRegistrationStep0() invalid case");
				String errMsg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
				step1Data = new Step1Data(Status.ERROR_WITH_USER_MESSAGE, errMsg);
			} else if (serverResponse.isOk()) {
				// The AES key is extracted from the reply with the shared Diffie-Hellman key
				// value. A null result fails the step, so only a usable key reaches step 2.
				final String aes = XMLUtil.parseStep1AesKey(serverResponse.getResponse(), dhData.getSharedKey().getKey());
				if (aes != null) {
					step1Data = new Step1Data(aes);
					LOGGER.debug("do registration step 1 successful");
				} else {
					step1Data = new Step1Data(Status.FAILURE);
				}
			} else {
				LOGGER.error("response step 1 invalid case");
				step1Data = new Step1Data(Status.FAILURE);
			}
		}
		return step1Data;
	}

	/**
	 * step 2: register at server
	 *
	 * @param server
	 *            server config key
	 * @param context
	 *            for simple objects
	 * @param sessionID
	 *            step 0 data
	 * @param appToken
	 *            additional authentication token
	 * @param aes
	 *            step 1 data
	 * @return step2data object with the status of the request
	 */
	private static Step2Data doRegistrationStep2(final String server, final String apiKey, Context context,
			final String sessionID, final String appToken, final String aes) {
		// Unlike steps 0 and 1, this step parses the XML directly, and the root code attribute
		// decides the outcome. An absent attribute reads as an empty string under DOM rules, so it
		// counts as neither 107 nor 0 and yields FAILURE. A missing EncData or IV element makes
		// item(0) return null, and the resulting exception is caught as FAILURE.
		Step2Data step2Data = null;
		final String url = SignatureServerConfig.getActivationStep2URL(server, sessionID);
		String pushID = PreferenceData.getPushId(context);
		LOGGER.debug("do registration step 2 with URL " + url);
		// null goes in the QR code position, which doRegistrationStep2QR fills with a real code.
		String data = MessageUtil.generateStep2Data(apiKey, context, appToken, aes, null, pushID);
		if (!ThemeUtil.isOegv(context))
			LOGGER.debug("step 2 sending " + data);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
		if (serverResponse == null) {
			LOGGER.error("response step 1  serverResponse is null");
			step2Data = new Step2Data(Status.FAILURE);
		} else if (serverResponse.hasNetworkError()) {
			step2Data = new Step2Data(Status.NETWORK_ERROR);
		} else if (serverResponse.hasInvalidSignature()) {
			step2Data = new Step2Data(Status.FAILURE);
		} else {
			if (!ThemeUtil.isOegv(context))
				LOGGER.debug("response:" + serverResponse.getResponse());
			String encData;
			String iv;
			try {
				DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(
						new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8")));
				Document doc = db.parse(is);

				Element root = doc.getDocumentElement();
				String result = root.getAttribute("code");
				// 107 is the one code mapped to a user message, which is read from the first
				// errmsg element by getErrorMessage.
				if (result.equals("107")) {
					String errMsg = getErrorMessage(doc);
					step2Data = new Step2Data(Status.ERROR_WITH_USER_MESSAGE, errMsg);
					return step2Data;
				} else if (!result.equals("0")) {
					LOGGER.error("code should be '0'");
					step2Data = new Step2Data(Status.FAILURE);
					return step2Data;
				}
				NodeList list = doc.getElementsByTagName("EncData");
				encData = list.item(0).getTextContent();
				list = doc.getElementsByTagName("IV");
				iv = list.item(0).getTextContent();
			} catch (Exception e) {
				LOGGER.error("exception parsing response ", e);
				step2Data = new Step2Data(Status.FAILURE);
				return step2Data;
			}
			// An empty EncData text is a failure. Otherwise the payload is decrypted with the step
			// 1 key and IV, and a null parse result becomes FAILURE.
			if (encData != null && encData.length() <= 0) {
				LOGGER.error("data from server is empty");
				step2Data = new Step2Data(Status.FAILURE);
			} else {
				step2Data = XMLUtil.parseStep2Data(AESUtil.decryptAES(encData, aes, iv));
				if (step2Data == null) {
					step2Data = new Step2Data(Status.FAILURE);
				} else {
					LOGGER.debug("registration step 2 successful");
				}
			}

		}
		return step2Data;
	}

	private static Step2Data doRegistrationStep2QR(final String server, final String apiKey, Context context,
			final String sessionID, final String appToken, final String aes, final String qrCode) {
		// Posts to activation step 9 of the session with the QR code in the body. Network error,
		// error with a message and invalid signature are checked in that order, and the rest
		// follows the parse in doRegistrationStep2.
		Step2Data step2Data = null;
		final String url = SignatureServerConfig.getActivationStepURL(server, sessionID, 9);
		String pushID = PreferenceData.getPushId(context);
		LOGGER.debug("do registration step 2 qr with URL " + url);
		String data = MessageUtil.generateStep2Data(apiKey, context, appToken, aes, qrCode, pushID);
		if (!ThemeUtil.isOegv(context))
			LOGGER.debug("step 2 sending " + data);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
		if (serverResponse.hasNetworkError()) {
			step2Data = new Step2Data(Status.NETWORK_ERROR);
		} else if (serverResponse.isErrorWithMsg()) {
			String errMsg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
			step2Data = new Step2Data(Status.ERROR_WITH_USER_MESSAGE, errMsg);
		} else if (serverResponse.hasInvalidSignature()) {
			step2Data = new Step2Data(Status.FAILURE);
		} else {
			if (!ThemeUtil.isOegv(context))
				LOGGER.debug("response:" + serverResponse.getResponse());
			String encData;
			String iv;
			try {
				DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(
						new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8")));
				Document doc = db.parse(is);

				Element root = doc.getDocumentElement();
				String result = root.getAttribute("code");
				if (result.equals("107")) {
					String errMsg = getErrorMessage(doc);
					step2Data = new Step2Data(Status.ERROR_WITH_USER_MESSAGE, errMsg);
					return step2Data;
				} else if (!result.equals("0")) {
					LOGGER.error("code should be '0'");
					step2Data = new Step2Data(Status.FAILURE);
					return step2Data;
				}
				NodeList list = doc.getElementsByTagName("EncData");
				encData = list.item(0).getTextContent();
				list = doc.getElementsByTagName("IV");
				iv = list.item(0).getTextContent();
			} catch (Exception e) {
				LOGGER.error("exception parsing response ", e);
				step2Data = new Step2Data(Status.FAILURE);
				return step2Data;
			}
			if (encData != null && encData.length() <= 0) {
				LOGGER.error("data from server is empty");
				step2Data = new Step2Data(Status.FAILURE);
			} else {
				// Only the AES key is extracted from the decrypted payload. A null key fails the
				// step.
				final String aesKey = XMLUtil.parseAesKey(AESUtil.decryptAES(encData, aes, iv));
				if (aesKey == null) {
					step2Data = new Step2Data(Status.FAILURE);
				} else {

					// The other two constructor arguments are fixed values, not values parsed from
					// the reply.
					step2Data = new Step2Data(aesKey, "", "0");
					LOGGER.debug("registration step 2 successful");
				}
			}

		}
		return step2Data;
	}

	private static PreRegistrationResponse doRegistrationStep2Eid(final String server, final String apiKey,
			Context context, final String sessionID, final String appToken, final String aes, final String regCode,
			final boolean preRegistration) {
		// Selects step 15 for pre-registration and 14 otherwise, sends the registration code with
		// the stored push id, and parses the reply like doRegistrationStep2. A 107 code returns a
		// message-only PreRegistrationResponse.
		PreRegistrationResponse result = null;
		String pushID = PreferenceData.getPushId(context);
		final String url;
		if (preRegistration) {
			url = SignatureServerConfig.getActivationStepURL(server, sessionID, STEP_15_EID_VORREG);
		} else {
			url = SignatureServerConfig.getActivationStepURL(server, sessionID, STEP_14_EID_REG);
		}
		LOGGER.debug("do preregistration step 15 with URL " + url);
		String data = MessageUtil.generateStep15Data(apiKey, context, appToken, aes, regCode, preRegistration, pushID);
		if (!ThemeUtil.isOegv(context))
			LOGGER.debug("step 2 sending " + data);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
		if (serverResponse.hasNetworkError()) {
			result = new PreRegistrationResponse(Status.NETWORK_ERROR);
		} else if (serverResponse.hasInvalidSignature()) {
			result = new PreRegistrationResponse(Status.FAILURE);
		} else {
			if (!ThemeUtil.isOegv(context))
				LOGGER.debug("response:" + serverResponse.getResponse());
			String encData;
			String iv;
			try {
				DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(
						new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8")));
				Document doc = db.parse(is);

				Element root = doc.getDocumentElement();
				String resultCode = root.getAttribute("code");
				if (resultCode.equals("107")) {
					String errMsg = getErrorMessage(doc);
					result = new PreRegistrationResponse(errMsg);
					return result;
				} else if (!resultCode.equals("0")) {
					LOGGER.error("code should be '0'");
					result = new PreRegistrationResponse(Status.FAILURE);
					return result;
				}
				NodeList list = doc.getElementsByTagName("EncData");
				encData = list.item(0).getTextContent();
				list = doc.getElementsByTagName("IV");
				iv = list.item(0).getTextContent();
			} catch (Exception e) {
				LOGGER.error("exception parsing response ", e);
				result = new PreRegistrationResponse(Status.FAILURE);
				return result;
			}
			if (encData != null && encData.length() <= 0) {
				LOGGER.error("data from server is empty");
				result = new PreRegistrationResponse(Status.FAILURE);
			} else {
				// The decrypted payload is parsed together with the step 0 app token. A null
				// result becomes FAILURE.
				result = XMLUtil.parsePreRegResponse(appToken, AESUtil.decryptAES(encData, aes, iv));
				if (result == null) {
					result = new PreRegistrationResponse(Status.FAILURE);
				} else {
					LOGGER.debug("registration step 2 successful");
				}
			}

		}
		return result;
	}

	/**
	 * Returns the text of the first errmsg element, or the initial empty string when the document
	 * has none.
	 */
	private static String getErrorMessage(Document doc) {
		String errMsg = "";
		NodeList list;
		list = doc.getElementsByTagName("errmsg");
		if (list == null || list.getLength() <= 0) {
			LOGGER.debug("errmsg: list == null || list.getLength() <= 0");
		} else {
			errMsg = list.item(0).getTextContent();
		}
		return errMsg;
	}

	/**
	 * Creates the factory for parsing server responses, with DOCTYPE declarations
	 * rejected where the parser supports it.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// If the parser rejects the feature, the factory is returned unchanged, so parsing still
		// works on such parsers.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// With this feature set, a reply that contains a DOCTYPE fails to parse. The callers
			// catch that failure and report FAILURE.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			LOGGER.debug("disallow-doctype-decl not supported by parser");
		}
		return dbf;
	}

	/**
	 * Set the aes key in preferences
	 *
	 * @param context
	 *            for simple objects
	 * @param newAESKey
	 *            key to save
	 * @return Status.OK if the key was saved, otherwise Status.FAILURE
	 */
	public static Status saveNewAesKey(Context context, final String newAESKey) {
		// A null key returns FAILURE without touching preferences. Otherwise the boolean returned
		// by setAeskeySave decides between OK and FAILURE.
		if (newAESKey != null) {
			boolean saved = PreferenceData.setAeskeySave(context, newAESKey, true);
			if (saved) {
				return Status.OK;
			} else {
				return Status.FAILURE;
			}
		}

		return Status.FAILURE;
	}

	/**
	 * Uses the changeSigningMethod ladder, with the push id carried in the body. OK means that the
	 * server accepted it and the rotated key was stored.
	 */
	public static Status setPushId(String server, String apiKey, Context context, String pushID) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("setPushId with appToken=" + (appToken != null ? "<set>" : "null"));
		Status status = Status.FAILURE;

		if (aesKey == null) {
			return status;
		}
		String data = MessageUtil.generateSetPushIdMessage(apiKey, context, appToken, aesKey, pushID);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		if (serverResponse.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (serverResponse.hasNetworkError()) {
			status = Status.NETWORK_ERROR;
		} else if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				status = Status.FAILURE;
			} else {
				final String newAESKey = XMLUtil.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
				status = saveNewAesKey(context, newAESKey);
				LOGGER.debug("setPushId parsed data successful");
			}
		}
		return status;
	}

	/**
	 * Uses the same ladder, with the enable flag carried in the body. A missing stored key returns
	 * FAILURE without a request.
	 */
	public static Status enablePushId(String server, String apiKey, Context context, boolean enablePushId) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("enablePushId with appToken=" + (appToken != null ? "<set>" : "null"));
		Status status = Status.FAILURE;

		if (aesKey == null) {
			return status;
		}
		String data = MessageUtil.generateEnablePushIdMessage(apiKey, context, appToken, aesKey, enablePushId);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), data);
		if (serverResponse.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (serverResponse.hasNetworkError()) {
			status = Status.NETWORK_ERROR;
		} else if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				status = Status.FAILURE;
			} else {
				final String newAESKey = XMLUtil.parseAesKey(AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64()));
				status = saveNewAesKey(context, newAESKey);
				LOGGER.debug("enablePushId parsed data successful");
			}
		}
		return status;
	}

	/**
	 * Applies the step 2 style of parsing to the activation status URL, using the caller's app
	 * token and AES key. Decryption uses that key, 107 maps to a message-only RegStatusData, and a
	 * null parse becomes FAILURE.
	 */
	public static RegStatusData getRegStatus(final Context context, final String apiKey,
			final String appToken, final String aesKey, final String server) {
		RegStatusData result = null;

		final String url = SignatureServerConfig.getActivationStatusURL(server);

		LOGGER.debug("do getRegStatus with URL " + url);
		String data = MessageUtil.generateRegStatus(apiKey, context, appToken, aesKey);
		if (!ThemeUtil.isOegv(context))
			LOGGER.debug("getRegStatus sending " + data);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, data);
		// Network error is tested before invalid signature; every other response goes on to
		// parsing of the root code attribute.
		if (serverResponse.hasNetworkError()) {
			result = new RegStatusData(Status.NETWORK_ERROR);
		} else if (serverResponse.hasInvalidSignature()) {
			result = new RegStatusData(Status.FAILURE);
		} else {
			if (!ThemeUtil.isOegv(context))
				LOGGER.debug("response:" + serverResponse.getResponse());
			String encData;
			String iv;
			try {
				DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(
						new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8")));
				Document doc = db.parse(is);

				Element root = doc.getDocumentElement();
				String resultCode = root.getAttribute("code");
				if (resultCode.equals("107")) {
					String errMsg = getErrorMessage(doc);
					result = new RegStatusData(errMsg);
					return result;
				} else if (!resultCode.equals("0")) {
					LOGGER.error("code should be '0'");
					result = new RegStatusData(Status.FAILURE);
					return result;
				}
				NodeList list = doc.getElementsByTagName("EncData");
				encData = list.item(0).getTextContent();
				list = doc.getElementsByTagName("IV");
				iv = list.item(0).getTextContent();
			} catch (Exception e) {
				LOGGER.error("exception parsing response ", e);
				result = new RegStatusData(Status.FAILURE);
				return result;
			}
			if (encData != null && encData.length() <= 0) {
				LOGGER.error("data from server is empty");
				result = new RegStatusData(Status.FAILURE);
			} else {
				// The payload is decrypted with the caller's aesKey rather than a key agreed
				// during registration.
				result = XMLUtil.parseRegStatusData(AESUtil.decryptAES(encData, aesKey, iv));
				if (result == null) {
					result = new RegStatusData(Status.FAILURE);
				} else {
					LOGGER.debug("registration getRegStatus successful");
				}
			}

		}
		return result;
	}
}
