package at.prilara.utils;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;

/**
 * Checks the signature of a JWS with the keys kept for the given purpose ("qrBinding",
 * "revocation").
 */
public interface JwtSignatureVerifier {
    void verify(String keyId, JWSObject jwsObject) throws SignatureVerificationException;
}
