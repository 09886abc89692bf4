/*
 * Signs a prepared JWS object with the Signature unlocked by biometric authentication and hands
 * the signed object to the success callback. Signing goes through SignatureJwsSigner, which feeds
 * the JWS signing input into that Signature. Failures, whether thrown while signing or reported by
 * authentication, go to the error callback unchanged.
 */
package at.prilara.utils;

import at.prilara.utils.biometrics.BiometricCompatCallback;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;

import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwsSigningCallback implements BiometricCompatCallback {
    public final static Logger LOGGER = LoggerFactory.getLogger(JwsSigningCallback.class);
    public final JWSObject jwsObject;
    public final KeyStoreService.SignJwsCallback callback;
    public final JWSAlgorithm algorithm;
    public final KeyStoreService.CallbackError errorCallback;

    public JwsSigningCallback(JWSObject jwsObject, JWSAlgorithm algorithm, KeyStoreService.SignJwsCallback callback, KeyStoreService.CallbackError errorCallback) {
        this.callback = callback;
        this.jwsObject = jwsObject;
        this.algorithm = algorithm;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onAuthenticated(Signature signature) {
        try {
            LOGGER.info("onAuthenticated: " + signature);
            // Signing changes jwsObject in place, so the instance passed to success is the same
            // one, now carrying the signature.
            jwsObject.sign(new SignatureJwsSigner(signature, algorithm));
            callback.success(jwsObject);
        } catch (Throwable t) {
            LOGGER.error("onAuthenticated: error", t);
            errorCallback.error(t);
        }
    }

    @Override
    public void onError(Throwable t) {
        errorCallback.error(t);
    }
}
