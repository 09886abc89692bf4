/*
 * Adapts an already initialised java.security.Signature to the Nimbus JWSSigner interface so a JWS
 * can be signed through it. The signer advertises only the one algorithm it was built with. It
 * feeds the signing input into the Signature and returns the result as Base64URL.
 */
package at.prilara.utils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.ECDSA;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Set;

public class SignatureJwsSigner implements JWSSigner {
    public final Signature signature;
    public final JWSAlgorithm algorithm;
    public final JCAContext jcaContext;

    public SignatureJwsSigner(final Signature signature, final JWSAlgorithm algorithm) {
        this.signature = signature;
        this.algorithm = algorithm;
        jcaContext = new JCAContext();
    }

    @Override
    public JCAContext getJCAContext() {
        return jcaContext;
    }

    @Override
    public Base64URL sign(JWSHeader jwsHeader, byte[] bytes) throws JOSEException {
        try {
            // The Signature must already be initialised for signing. A sign call resets it, so
            // each JWS takes exactly one update and sign pair.
            signature.update(bytes);
            byte[] rawSignature = signature.sign();
            // JCA ECDSA produces a DER-encoded signature, but JWS ES256 needs the raw R and S
            // values concatenated. For ES256 that is 64 bytes, 32 per value, and the length is
            // taken from the header's algorithm.
            if (algorithm == JWSAlgorithm.ES256) {
                return Base64URL.encode(
                        ECDSA.transcodeSignatureToConcat(rawSignature, ECDSA.getSignatureByteArrayLength(jwsHeader.getAlgorithm())));
            } else {
                // Other algorithms, such as RS256, use the signature bytes exactly as the
                // Signature returned them.
                return Base64URL.encode(rawSignature);
            }
        } catch (SignatureException e) {
            throw new JOSEException(e.getMessage(), e);
        }
    }

    @Override
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        return Collections.singleton(algorithm);
    }
}
