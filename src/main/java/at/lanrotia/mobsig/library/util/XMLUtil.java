/*
 * Turns the server's XML replies into the library's data classes using the platform DOM parser.
 * Each method builds a Document through getDocument and reads element text by tag name, taking the
 * first match. The list replies are the exception: they walk every TanData or AppTokenInfo entry
 * and read its descendants. The only shared state is the logger. Except for getDocument and
 * getFirstElement, the methods catch failures, log them, and return null, -1, false, or an object
 * marked with a failure status, so callers must check these results rather than expect exceptions.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.PinError;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the server's XML. The inner reply is an element with a "code" attribute holding "nonce"
 * and either "EncData" and "IV" or "errmsg"; every decrypted reply holds the next session key as
 * "AESKey" next to the command's own elements.
 */
public final class XMLUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtil.class);

    private XMLUtil() {
    }

    public static Document getDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature set, any document carrying a DOCTYPE declaration is rejected at
            // parse time. A parser that does not know the feature throws here, and parsing then
            // goes on with the factory defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            LOGGER.debug("disallow-doctype-decl not supported by parser");
        }
        // The text is parsed from its UTF-8 bytes. A null xml throws NullPointerException here,
        // which the catching callers log and turn into their fallback.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Text of the first element named tag, or null when there is none.
     */
    public static String getFirstElement(Document doc, String tag) {
        return getElement(doc, tag, 0);
    }

    private static String getElement(Document doc, String tag, int index) {
        NodeList list = doc.getElementsByTagName(tag);
        // An index past the matches gives null; for example, index 1 with a single match.
        // getTextContent joins the text of all descendants, so an element with child elements
        // yields their combined text.
        return list.getLength() > index ? list.item(index).getTextContent() : null;
    }

    /**
     * Text of the index-th element named tag (0 = first), or null when the XML cannot be read or
     * has no such element.
     */
    public static String parseValue(String xml, String tag, int index) {
        try {
            // Each call parses the whole string again, so reading several tags through this method
            // parses once per tag.
            return getElement(getDocument(xml), tag, index);
        } catch (Exception e) {
            LOGGER.error("exception parsing " + tag, e);
            return null;
        }
    }

    public static String parseFirstValue(String xml, String tag) {
        return parseValue(xml, tag, 0);
    }

    public static EncryptedServerResponse parseBaseResponse(String innerXml) {
        EncryptedServerResponse result = new EncryptedServerResponse();
        try {
            Document doc = getDocument(innerXml);
            // A missing code attribute reads as "", which makes parseInt throw. The throw skips
            // the three setters below, so the result keeps the defaults EncryptedServerResponse
            // starts with.
            result.setCode(Integer.parseInt(doc.getDocumentElement().getAttribute("code")));
            result.setEncData(getFirstElement(doc, "EncData"));
            result.setIvB64(getFirstElement(doc, "IV"));
            result.setErrorMessage(getFirstElement(doc, "errmsg"));
        } catch (Exception e) {
            LOGGER.error("exception parsing base response", e);
        }
        return result;
    }

    public static String parseErrorMessage(String xml) {
        return parseFirstValue(xml, "errmsg");
    }

    public static String parseAesKey(String plain) {
        // Null input returns null without logging. The other parseFirstValue wrappers would
        // instead log the NullPointerException raised in getDocument.
        return plain == null ? null : parseFirstValue(plain, "AESKey");
    }

    public static String parseQrDataResponse(String plain) {
        // The QR data reply is read only for its next session key.
        return parseAesKey(plain);
    }

    public static String parseSessionId(String plain) {
        return parseFirstValue(plain, "SessionId");
    }

    public static String parsePollingId(String plain) {
        return parseFirstValue(plain, "PollingId");
    }

    public static String parseRedirectUrl(String command) {
        return parseFirstValue(command, "RedirectUrl");
    }

    public static String parseReferenceValue(String command) {
        return parseFirstValue(command, "ReferenceValue");
    }

    public static String parseNonce(String command) {
        return parseFirstValue(command, "Nonce");
    }

    public static String parseTan(String command) {
        return parseFirstValue(command, "Tan");
    }

    public static boolean hasNeedKeyFlag(String plain) {
        // Only the exact text "1" counts; a missing element, other text, or unreadable XML all
        // give false.
        return "1".equals(parseFirstValue(plain, "NeedKey"));
    }

    /**
     * The signing method in force, -1 when the reply names none.
     */
    public static int parseUseAuthCode(String plain) {
        // A missing element gives null, which parseInt maps to -1, the same as any non-numeric
        // text.
        return parseInt(parseFirstValue(plain, "AuthCode"), -1);
    }

    /**
     * The "type" attribute of the command's root element, -1 when there is none.
     */
    public static int parseCommandType(String command) {
        try {
            // getAttribute returns "" when the attribute is absent, and the helper turns that into
            // -1; unreadable XML also gives -1.
            return parseInt(getDocument(command).getDocumentElement().getAttribute("type"), -1);
        } catch (Exception e) {
            LOGGER.error("exception parsing command type", e);
            return -1;
        }
    }

    /**
     * A polling answer holds "error", "finished" and "wait", each "true" or "false".
     */
    public static boolean parseResultBool(String key, String xml) {
        // Case is ignored, so "TRUE" counts. The null check avoids the parse and its error log
        // when there is no reply.
        return xml != null && "true".equalsIgnoreCase(parseFirstValue(xml, key));
    }

    public static PinError parsePinError(String innerXml) {
        try {
            Document doc = getDocument(innerXml);
            // Both values are passed on as text, with null for each missing element.
            return new PinError(getFirstElement(doc, "SecondsLocked"), getFirstElement(doc, "RemainingTries"));
        } catch (Exception e) {
            LOGGER.error("exception parsing pin error", e);
            return null;
        }
    }

    public static InitialRegistrationData parseInitialRegistrationData(String innerXml) {
        try {
            Document doc = getDocument(innerXml);
            String sessionId = getFirstElement(doc, "SessionID");
            String appToken = getFirstElement(doc, "AppToken");
            String g = getFirstElement(doc, "G");
            String p = getFirstElement(doc, "P");
            String pubKeyA = getFirstElement(doc, "PubKeyA");
            // All five values must be present. If any is missing, or parsing fails, a
            // failure-status object is returned rather than null.
            if (sessionId != null && appToken != null && g != null && p != null && pubKeyA != null) {
                return new InitialRegistrationData(sessionId, appToken, g, p, pubKeyA);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing registration start", e);
        }
        return new InitialRegistrationData(Status.FAILURE);
    }

    /**
     * The session key of the step 1 reply, decrypted with the key of the key agreement.
     */
    public static String parseStep1AesKey(String innerXml, byte[] dhKey) {
        try {
            Document doc = getDocument(innerXml);
            // A missing EncData or IV gives null, which makes the Base64 decoding fail, and the
            // catch then returns null. The decrypted bytes are read as UTF-8 and trimmed before
            // the key is looked up.
            byte[] plain = AESUtil.decryptAES(Base64.decode(getFirstElement(doc, "EncData")),
                    dhKey, Base64.decode(getFirstElement(doc, "IV")));
            return plain == null ? null : parseAesKey(new String(plain, StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            LOGGER.error("exception parsing registration step 1", e);
            return null;
        }
    }

    public static Step2Data parseStep2Data(String plain) {
        try {
            Document doc = getDocument(plain);
            // SecondsValid is passed on here as text, unlike the pre-registration parser, which
            // requires an integer.
            return new Step2Data(getFirstElement(doc, "AESKey"), getFirstElement(doc, "ActivationCode"),
                    getFirstElement(doc, "SecondsValid"));
        } catch (Exception e) {
            LOGGER.error("exception parsing registration step 2", e);
            return null;
        }
    }

    public static PreRegistrationResponse parsePreRegResponse(String appToken, String plain) {
        try {
            Document doc = getDocument(plain);
            return new PreRegistrationResponse(appToken, getFirstElement(doc, "AESKey"),
                    getFirstElement(doc, "ActivationCode"), Integer.parseInt(getFirstElement(doc, "SecondsValid")));
        } catch (Exception e) {
            LOGGER.error("exception parsing eID registration", e);
            return null;
        }
    }

    public static ActivationCodeResponse parseActivationCodeResponse(String plain) {
        try {
            Document doc = getDocument(plain);
            return new ActivationCodeResponse(getFirstElement(doc, "AESKey"), getFirstElement(doc, "ActivationCode"),
                    getFirstElement(doc, "SecondsValid"));
        } catch (Exception e) {
            LOGGER.error("exception parsing activation code", e);
            // On failure this returns an empty response marked ERROR, never null.
            ActivationCodeResponse result = new ActivationCodeResponse();
            result.status = ActivationCodeResponse.ResponseStatus.ERROR;
            return result;
        }
    }

    /**
     * The flags are attributes of the root element; null when the reply holds no key.
     */
    public static RegStatusData parseRegStatusData(String plain) {
        String key = parseAesKey(plain);
        // The whole reply is passed on so RegStatusData can read its root attributes. A missing
        // AESKey gives null even when the flags are present.
        return key == null ? null : new RegStatusData(key, plain);
    }

    public static TANResponse parseTanDataResponse(String plain) {
        TANResponse result = new TANResponse();
        try {
            Document doc = getDocument(plain);
            List<TANData> list = new ArrayList<>();
            NodeList entries = doc.getElementsByTagName("TanData");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                TANData data = new TANData();
                data.setTan(child(entry, "Tan"));
                data.setIdentificationURL(child(entry, "IdentificationURL"));
                data.setSmsText(child(entry, "SmsText"));
                data.setValidTo(child(entry, "ValidTo"));
                data.setWebDataUrl(child(entry, "WebDataUrl"));
                data.setReferenceValue(child(entry, "ReferenceValue"));
                data.setNumDocs(child(entry, "NumDocs"));
                data.setNonceToSign(child(entry, "Nonce"));
                // A missing or non-numeric AuthCodeType falls back to TANData.AUTH_CODE_TYPE_TAN.
                data.setAuthCodeType(parseInt(child(entry, "AuthCodeType"), TANData.AUTH_CODE_TYPE_TAN));
                // The reference value is shown unless the element is exactly "0", so a missing
                // element also means it is shown.
                data.setShowReferenceValue(!"0".equals(child(entry, "ShowReferenceValue")));
                list.add(data);
            }
            result.setTanData(list);
            if (!list.isEmpty()) {
                // The response takes its type from the first entry; with no entries it keeps its
                // default.
                result.authCodeType = list.get(0).getAuthCodeType();
            }
            result.newAES = getFirstElement(doc, "AESKey");
            result.sessionId = getFirstElement(doc, "SessionId");
            // OK is set even when there are no TanData entries. Only a parse failure gives FATAL,
            // and in that case the list, key and session id may be left unset.
            result.setStatus(TANResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.error("exception parsing TAN data", e);
            result.setStatus(TANResponseStatus.FATAL);
        }
        return result;
    }

    public static AppInfoResponse parseAppInfoResponse(String plain) {
        AppInfoResponse result = new AppInfoResponse();
        try {
            Document doc = getDocument(plain);
            List<AppTokenInfo> list = new ArrayList<>();
            NodeList entries = doc.getElementsByTagName("AppTokenInfo");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                AppTokenInfo info = new AppTokenInfo();
                info.appToken = child(entry, "AppToken");
                info.authCode = child(entry, "AuthCode");
                info.clientVersion = child(entry, "ClientVersion");
                info.pushId = child(entry, "PushId");
                info.smartphoneOS = child(entry, "SmartphoneOS");
                info.smartphoneOSVersion = child(entry, "SmartphoneOSVersion");
                info.tanAppType = child(entry, "TanAppType");
                info.deviceFriendlyName = child(entry, "DeviceFriendlyName");
                info.activated = child(entry, "Activated");
                info.lastUsed = child(entry, "LastUsed");
                // Each field is copied as text, null where the entry lacks the element.
                list.add(info);
            }
            result.setAppTokenData(list);
            result.newAES = getFirstElement(doc, "AESKey");
            // A reply with no AppTokenInfo entries still gives OK with an empty list.
            result.status = Status.OK;
        } catch (Exception e) {
            LOGGER.error("exception parsing app token list", e);
            result.status = Status.FAILURE;
        }
        return result;
    }

    /**
     * The eID status fields plus the status data (DataUrl, TechId, ...) read from the same reply.
     */
    public static EidStatusResponse parseEidStatusResponse(String plain) {
        try {
            Document doc = getDocument(plain);
            // EidStatus falls back to -1 when it is missing or non-numeric.
            EidStatusResponse result = new EidStatusResponse(getFirstElement(doc, "AESKey"),
                    parseInt(getFirstElement(doc, "EidStatus"), -1), getFirstElement(doc, "TechId"),
                    getFirstElement(doc, "PollingId"));
            // The whole reply is kept on the result as well.
            result.setContent(plain);
            return result;
        } catch (Exception e) {
            LOGGER.error("exception parsing eID status", e);
            return new EidStatusResponse(Status.FAILURE);
        }
    }

    public static SignatorData parseSignatorData(String plain) {
        try {
            Document doc = getDocument(plain);
            // A reply without any SignatorData element yields null before any field is read. The
            // fields below are then looked up across the whole document, not only inside
            // SignatorData.
            if (doc.getElementsByTagName("SignatorData").getLength() == 0) {
                return null;
            }
            SignatorData data = new SignatorData();
            data.cin = getFirstElement(doc, "Cin");
            data.statustxt = getFirstElement(doc, "StatusTxt");
            data.givenname = getFirstElement(doc, "GivenName");
            data.surname = getFirstElement(doc, "Surname");
            data.serialnr = getFirstElement(doc, "SerialNr");
            data.firstfactorId = getFirstElement(doc, "FirstFactorId");
            data.certificate = getFirstElement(doc, "Certificate");
            String validTo = getFirstElement(doc, "ValidTo");
            // ValidTo is converted only when present; when it is absent, validto stays null.
            data.validto = validTo == null ? null : DateUtil.parse(validTo);
            // ContractType and Status default to 0 when missing or non-numeric.
            data.contractType = parseInt(getFirstElement(doc, "ContractType"), 0);
            data.status = parseInt(getFirstElement(doc, "Status"), 0);
            // Each of these three flags is true only for the exact text "1".
            data.hasPhoneNumber = "1".equals(getFirstElement(doc, "HasPhoneNumber"));
            data.renewable = "1".equals(getFirstElement(doc, "Renewable"));
            data.canUpgradeToIDAustriaFull = "1".equals(getFirstElement(doc, "CanUpgradeToFull"));
            return data;
        } catch (Exception e) {
            LOGGER.error("exception parsing signator data", e);
            return null;
        }
    }

    /**
     * Searches all descendants, not just direct children, and returns the first match in document
     * order, or null when there is none.
     */
    private static String child(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both give the fallback. For example, "12" gives 12, while "x" or null gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
