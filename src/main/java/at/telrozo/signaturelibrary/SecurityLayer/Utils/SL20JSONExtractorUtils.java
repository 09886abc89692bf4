package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import at.telrozo.signaturelibrary.SecurityLayer.Data.VerificationResult;
import at.telrozo.signaturelibrary.SecurityLayer.Exceptions.SL20Exception;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.jose4j.base64url.Base64Url;

/**
 * Reads SL2.0 containers and commands. A missing required member is error.pdf.sl20.22, an
 * answer that is no SL2.0 container error.pdf.sl20.23, an unsigned payload where a signed one is
 * required error.pdf.sl20.20.
 */
public class SL20JSONExtractorUtils {

    /** The container in the body of the server's answer (also of an error status). */
    public static JsonObject getSL20ContainerFromResponse(HttpURLConnection connection) throws SL20Exception {
        try {
            InputStream body = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) {
                throw new SL20Exception("error.pdf.sl20.23");
            }
            try (InputStreamReader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                JsonElement container = JsonParser.parseReader(reader);
                if (!container.isJsonObject()) {
                    throw new SL20Exception("error.pdf.sl20.23");
                }
                return container.getAsJsonObject();
            }
        } catch (IOException | JsonParseException e) {
            throw new SL20Exception("error.pdf.sl20.23", e);
        }
    }

    /**
     * The container's command: its "payload", or its "signedPayload" (a JWS), validated by the
     * tools when given; without tools the JWS is only read, unless a signed one is required.
     */
    public static VerificationResult extractSL20PayLoad(JsonObject container, IJOSETools tools, boolean signatureRequired)
            throws SL20Exception {
        JsonObject payload = getJSONObjectValue(container, "payload", false);
        String signedPayload = getStringValue(container, "signedPayload", false);
        if (signedPayload != null && tools != null) {
            return tools.validateSignature(signedPayload);
        }
        if (signatureRequired) {
            throw new SL20Exception("error.pdf.sl20.20");
        }
        if (payload != null) {
            return new VerificationResult(payload);
        }
        if (signedPayload == null || signedPayload.split("\\.").length != 3) {
            throw new SL20Exception("error.pdf.sl20.22");
        }
        try {
            String json = new String(Base64Url.decode(signedPayload.split("\\.")[1]), StandardCharsets.UTF_8);
            return new VerificationResult(JsonParser.parseString(json).getAsJsonObject(), null, false);
        } catch (JsonParseException | IllegalStateException e) {
            throw new SL20Exception("error.pdf.sl20.23", e);
        }
    }

    /** A command's "result", or its "encryptedResult" (a JWE) decrypted by the tools. */
    public static JsonElement extractSL20Result(JsonObject command, IJOSETools tools, boolean encryptionRequired)
            throws SL20Exception {
        JsonElement result = command.get("result");
        String encrypted = getStringValue(command, "encryptedResult", false);
        if (encrypted != null && tools != null) {
            return tools.decryptPayload(encrypted);
        }
        if (result == null || encryptionRequired) {
            throw new SL20Exception("error.pdf.sl20.22");
        }
        return result;
    }

    /** The member as object; null when it is absent and not required. */
    public static JsonObject getJSONObjectValue(JsonObject json, String name, boolean required) throws SL20Exception {
        JsonElement value = json.get(name);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        if (required) {
            throw new SL20Exception("error.pdf.sl20.22");
        }
        return null;
    }

    /** The member as string; null when it is absent and not required. */
    public static String getStringValue(JsonObject json, String name, boolean required) throws SL20Exception {
        JsonElement value = json.get(name);
        if (value != null && value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (required) {
            throw new SL20Exception("error.pdf.sl20.22");
        }
        return null;
    }
}
