/*
 * Declares the keystore operations the app relies on: key and CSR generation, binding storage and
 * removal, certificate loading, JWS signing and client TLS setup. Methods that return a value or
 * only touch the keystore throw CryptoException, and performCapabilityChecks throws
 * InsufficientCapabilitiesException. The four callback-taking methods return void and report their
 * result through a success callback or CallbackError.
 */
package at.prilara.utils;

import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.internal.CryptoException;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.KeyPair;
import java.util.List;

import okhttp3.OkHttpClient;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public interface KeyStoreService {
    /**
     * The failure path shared by every callback-taking method below.
     */
    interface CallbackError {
        void error(Throwable error);
    }

    interface SignJwsCallback {
        void success(JWSObject jwsObject);
    }

    interface GenerateCsrCallback {
        void success(PKCS10CertificationRequest csr);
    }

    interface WrapWithClientTlsCallback {
        void success(OkHttpClient.Builder httpClientBuilder);
    }

    void destroyBinding() throws CryptoException;

    void performCapabilityChecks() throws InsufficientCapabilitiesException;

    void generateCsr(KeyPair keyPair, String commonName, int authTimeout, GenerateCsrCallback callback, CallbackError error);

    void signJwsForEidAuth(String appName, String spFriendlyName, Payload jwsInput, SignJwsCallback callback, CallbackError error);

    void signJwsForSamlAuth(String appName, JWTClaimsSet jwtClaimsSet, SignJwsCallback callback, CallbackError error);

    /**
     * keyType is expected to be EC or RSA; attestationChallenge may be null.
     */
    KeyPair generateKeyPair(int keySize, String keyType, boolean userAuthenticationRequired, int authenticationValiditySeconds, byte[] attestationChallenge) throws CryptoException;

    boolean isKeySuitableForJwtAuth() throws CryptoException;

    void storeBinding(X509CertificateHolder certificateHolder) throws CryptoException;

    List<X509CertificateHolder> loadAttestationChain() throws CryptoException;

    X509CertificateHolder loadCertificate() throws CryptoException;

    void wrapWithClientTls(OkHttpClient.Builder httpClientBuilder, WrapWithClientTlsCallback callback, CallbackError error);
}
