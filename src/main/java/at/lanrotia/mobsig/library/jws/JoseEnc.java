package at.lanrotia.mobsig.library.jws;

/**
 * JOSE "enc" values: content encryption algorithms.
 */
public enum JoseEnc {
    A128GCM,
    A256GCM,
    A128CBC_HS256,
    A256CBC_HS512
}
