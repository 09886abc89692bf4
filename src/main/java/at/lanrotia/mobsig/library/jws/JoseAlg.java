package at.lanrotia.mobsig.library.jws;

/**
 * JOSE "alg" values: key management (JWE) and signature (JWS) algorithms.
 */
public enum JoseAlg {
    unknown,
    RSA_OAEP,
    RSA_OAEP_256,
    RSA1_5,
    ECDH_ES,
    RS256,
    RS512,
    PS256,
    PS512,
    ES256,
    ES512
}
