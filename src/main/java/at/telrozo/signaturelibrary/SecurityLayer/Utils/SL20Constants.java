/*
 * Three unmodifiable lists of JOSE algorithm names for key encryption, content encryption and
 * signing; add or remove on them throws UnsupportedOperationException.
 */
package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The JOSE algorithms accepted in SL2.0 messages.
 */
public class SL20Constants {

    /**
     * JWE key management values: RSA-OAEP variants and ECDH-ES with AES key wrap.
     */
    public static final List<String> SL20_ALGORITHM_WHITELIST_KEYENCRYPTION = Collections.unmodifiableList(
            Arrays.asList("RSA-OAEP", "RSA-OAEP-256", "ECDH-ES+A128KW", "ECDH-ES+A256KW"));

    public static final List<String> SL20_ALGORITHM_WHITELIST_ENCRYPTION = Collections.unmodifiableList(
            Arrays.asList("A128CBC-HS256", "A256CBC-HS512", "A128GCM", "A256GCM"));

    public static final List<String> SL20_ALGORITHM_WHITELIST_SIGNING = Collections.unmodifiableList(
            Arrays.asList("RS256", "RS512", "PS256", "PS512", "ES256", "ES384", "ES512"));
}
