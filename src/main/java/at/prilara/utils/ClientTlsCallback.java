/*
 * Turns a completed biometric authentication into a client-certificate TLS setup for an OkHttp
 * builder. On success it builds a TLS SSLContext and installs it on the builder. The key manager
 * is a KeyStoreX509KeyManager for the stored key and certificate aliases, and the trust manager is
 * the platform default. The configured builder is then handed to the wrap callback. Any failure
 * while building this, and any error reported by the authentication itself, goes to the error
 * callback instead.
 */
package at.prilara.utils;

import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.biometrics.BiometricCompatCallback;

import java.security.KeyStore;
import java.security.Signature;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientTlsCallback implements BiometricCompatCallback {
    public final static Logger LOGGER = LoggerFactory.getLogger(ClientTlsCallback.class);
    public final String keyAlias;
    public final String certificateAlias;
    public final OkHttpClient.Builder clientBuilder;
    public final KeyStoreService.WrapWithClientTlsCallback wrapCallback;
    public final KeyStoreService.CallbackError errorCallback;

    public ClientTlsCallback(String keyAlias, String certificateAlias, OkHttpClient.Builder clientBuilder, KeyStoreService.WrapWithClientTlsCallback wrapCallback, KeyStoreService.CallbackError errorCallback) {
        this.keyAlias = keyAlias;
        this.certificateAlias = certificateAlias;
        this.clientBuilder = clientBuilder;
        this.wrapCallback = wrapCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onAuthenticated(Signature signature) {
        try {
            LOGGER.debug("onAuthenticated: " + signature);
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust anchors,
            // so server certificates are checked against the system store.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is taken and later cast to X509TrustManager, because OkHttp
            // needs that type alongside the socket factory.
            final TrustManager trustManager = trustManagerFactory.getTrustManagers()[0];

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[]{new KeyStoreX509KeyManager(keyAlias, certificateAlias)},
                    new TrustManager[]{trustManager}, null);
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManager);
            wrapCallback.success(clientBuilder);
        } catch (Throwable t) {
            // Every Throwable is caught here, including a failed cast or a missing algorithm, and
            // wrapped in CryptoException before it reaches the caller.
            LOGGER.error("onAuthenticated: error", t);
            errorCallback.error(new CryptoException(t));
        }
    }

    @Override
    public void onError(Throwable t) {
        errorCallback.error(t);
    }
}
