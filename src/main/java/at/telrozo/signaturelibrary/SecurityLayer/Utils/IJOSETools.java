/*
 * Contract for JOSE work in SL20: decrypting a payload string into JSON, and validating a signed
 * string into a VerificationResult.
 */
package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import at.telrozo.signaturelibrary.SecurityLayer.Data.VerificationResult;
import at.telrozo.signaturelibrary.SecurityLayer.Exceptions.SL20Exception;

import com.google.gson.JsonElement;

public interface IJOSETools {
    JsonElement decryptPayload(String payLoad) throws SL20Exception;
    VerificationResult validateSignature(String toValidate) throws SL20Exception;
}
