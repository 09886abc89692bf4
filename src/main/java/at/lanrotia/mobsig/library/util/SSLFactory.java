/*
 * Builds one TLS socket factory for the library and caches it across calls. getInstance reads the
 * test-server certificate setting on every call and rebuilds the cached factory only when that
 * value differs from the one it was built with. The constructor starts from the platform's default
 * trust manager. When a certificate is given, it adds a trust manager over a key store holding
 * just that certificate and joins the two in EitherTrustManager, which tries the second only after
 * the platform rejects a server chain.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.util.encoders.Base64;

/**
 * TLS socket factory of the library: the platform trust store, plus the certificate of the server
 * that the test-environment setting names (see SignatureServerConfig) when that setting is given.
 */
public final class SSLFactory {
    private static SSLFactory instance;

    /**
     * The Base64 certificate this instance was built with, kept so getInstance can tell whether
     * the setting has changed; null when none was given.
     */
    private final String extraCertificate;
    private final SSLSocketFactory socketFactory;

    private SSLFactory(String extraCertificate) throws KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException, IOException {
        this.extraCertificate = extraCertificate;
        X509TrustManager platform = trustManager(null);
        X509TrustManager extra = null;
        if (extraCertificate != null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // An empty in-memory store has to be loaded before entries can be set on it.
                store.load(null, null);
                store.setCertificateEntry("server", CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.decode(extraCertificate))));
            } catch (CertificateException e) {
                // Certificate parsing errors are rethrown as KeyStoreException, so callers only
                // have to handle the declared exception types.
                throw new KeyStoreException(e);
            }
            extra = trustManager(store);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered, and a null SecureRandom
        // selects the default source.
        context.init(null, new TrustManager[]{extra == null ? platform : new EitherTrustManager(platform, extra)}, null);
        socketFactory = context.getSocketFactory();
    }

    public static synchronized SSLFactory getInstance() throws KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException, IOException {
        String extraCertificate = SignatureServerConfig.getTestServerCertificate();
        // String.valueOf turns null into "null", so two absent settings compare equal. A setting
        // that moves from absent to a certificate, or from one certificate to another, forces a
        // rebuild.
        if (instance == null || !String.valueOf(extraCertificate).equals(String.valueOf(instance.extraCertificate))) {
            instance = new SSLFactory(extraCertificate);
        }
        return instance;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * A null store makes the factory use the platform's default trust store; the first
     * X509TrustManager it returns is used.
     */
    private static X509TrustManager trustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("no X509TrustManager");
    }

    /**
     * Trusts a server chain that either trust manager accepts.
     */
    private static final class EitherTrustManager implements X509TrustManager {
        private final X509TrustManager first;
        private final X509TrustManager second;

        EitherTrustManager(X509TrustManager first, X509TrustManager second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            first.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The platform check runs first. Only its CertificateException leads to the second
            // check, and any exception from that check reaches the caller.
            try {
                first.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                second.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return first.getAcceptedIssuers();
        }
    }
}
