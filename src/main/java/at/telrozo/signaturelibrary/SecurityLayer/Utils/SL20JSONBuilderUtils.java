package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import at.telrozo.signaturelibrary.SecurityLayer.Exceptions.SL20Exception;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.jose4j.base64url.Base64Url;

/**
 * Builds SL2.0 requests: a container {"v", "reqID", "transactionID", "payload" | "signedPayload"}
 * (the member names the signature component reads) whose payload is a command {"name", "params"}.
 */
public class SL20JSONBuilderUtils {

    public static final String SL20_VERSION = "1.0";

    /**
     * The parameters of a createCAdES command; null arguments are left out. The content is sent
     * Base64URL encoded.
     */
    public static JsonObject createCreateCAdESCommandParameters(String keyId, byte[] content, String contentUrl,
                                                                String contentMode, String mimeType,
                                                                boolean padesCompatibility,
                                                                List<JsonElement> excludedByteRange,
                                                                String cadesLevel, String signingTime,
                                                                String signatureTemplate) {
        JsonObject params = new JsonObject();
        params.addProperty("keyId", keyId);
        if (content != null) params.addProperty("content", Base64Url.encode(content));
        if (contentUrl != null) params.addProperty("contentUrl", contentUrl);
        params.addProperty("contentMode", contentMode);
        params.addProperty("mimeType", mimeType);
        params.addProperty("padesCompatibility", padesCompatibility);
        if (excludedByteRange != null) {
            JsonArray ranges = new JsonArray();
            for (JsonElement range : excludedByteRange) ranges.add(range);
            params.add("excludedByteRange", ranges);
        }
        params.addProperty("cadesLevel", cadesLevel);
        if (signingTime != null) params.addProperty("signingTime", signingTime);
        if (signatureTemplate != null) params.addProperty("signatureTemplate", signatureTemplate);
        return params;
    }

    public static JsonObject createCommand(String name, JsonObject params) {
        JsonObject command = new JsonObject();
        command.addProperty("name", name);
        command.add("params", params);
        return command;
    }

    /**
     * @throws SL20Exception error.pdf.sl20.22 unless exactly one of payload and signed payload is given
     */
    public static JsonObject createGenericRequest(String reqId, String transactionId, JsonObject payload,
                                                  String signedPayload) throws SL20Exception {
        JsonObject request = new JsonObject();
        request.addProperty("v", SL20_VERSION);
        request.addProperty("reqID", reqId);
        if (transactionId != null) request.addProperty("transactionID", transactionId);
        addOnlyOnceOfTwo(request, "payload", "signedPayload", payload, signedPayload);
        return request;
    }

    /**
     * Adds the element under the first name or the string under the second.
     *
     * @throws SL20Exception error.pdf.sl20.22 when both or neither are given
     */
    public static void addOnlyOnceOfTwo(JsonObject json, String name, String otherName, JsonElement value,
                                        String otherValue) throws SL20Exception {
        if ((value == null) == (otherValue == null)) {
            throw new SL20Exception("error.pdf.sl20.22");
        }
        if (value != null) {
            json.add(name, value);
        } else {
            json.addProperty(otherName, otherValue);
        }
    }
}
