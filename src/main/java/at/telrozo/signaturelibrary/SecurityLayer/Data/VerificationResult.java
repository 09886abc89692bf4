/*
 * Holds the result of checking a signed payload. The one-argument constructor stores only the JSON
 * payload, while the three-argument constructor also stores the certificate chain and the
 * signature check.
 */
package at.telrozo.signaturelibrary.SecurityLayer.Data;

import com.google.gson.JsonObject;

import java.security.cert.X509Certificate;
import java.util.List;

public class VerificationResult {
    private JsonObject payload;
    private List<X509Certificate> certs = null;
    /**
     * This stays null after the one-argument constructor, so callers can tell an unchecked result
     * apart from false.
     */
    private Boolean validSigned = null;

    public VerificationResult(JsonObject payload){
        this.payload = payload;
    }

    public List<X509Certificate> getCertChain(){
        return certs;
    }

    public JsonObject getPayload(){
        return payload;
    }

    public Boolean isValidSigned() {
        return validSigned;
    }

    public VerificationResult(JsonObject payload, List<X509Certificate> certs, boolean isValidSignedJWT) {
        this.payload = payload;
        this.certs = certs;
        this.validSigned = isValidSignedJWT;
    }

}
