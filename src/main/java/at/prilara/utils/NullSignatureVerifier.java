/*
 * Implements JwtSignatureVerifier with a verify method that checks nothing and never throws,
 * whatever keyId or JWS object it receives.
 */
package at.prilara.utils;

import at.prilara.common.exception.internal.SignatureVerificationException;

import com.nimbusds.jose.JWSObject;

public class NullSignatureVerifier implements JwtSignatureVerifier {

    @Override
    public void verify(String keyId, JWSObject jwsObject) throws SignatureVerificationException {
    }
}
