/*
 * Presents one fixed AndroidKeyStore key and certificate to a TLS client as its only identity. The
 * constructor loads the keystore once and checks that both aliases exist; every later lookup uses
 * the stored keyAlias and certificateAlias, whatever alias the TLS stack passes in. Only the
 * client side is served: server alias queries return nothing.
 */
package at.prilara.utils;

import at.prilara.authclient.StringBuilderHelper;
import at.prilara.common.exception.internal.CryptoException;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreX509KeyManager implements X509KeyManager {
    public static final Logger logger = LoggerFactory.getLogger(KeyStoreX509KeyManager.class);
    public final KeyStore keyStore;
    public final String keyAlias;
    public final String certificateAlias;

    public KeyStoreX509KeyManager(String keyAlias, String certificateAlias) throws CryptoException {
        try {
            this.keyAlias = keyAlias;
            this.certificateAlias = certificateAlias;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            // Missing aliases fail construction early, so the lookup methods below start with both
            // entries present.
            if (!keyStore.containsAlias(keyAlias))
                throw new CryptoException("Alias does not exist: " + keyAlias);
            if (!keyStore.containsAlias(certificateAlias))
                throw new CryptoException("Alias does not exist: " + certificateAlias);
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            logger.error("error: ", e);
            throw new CryptoException(e);
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        logger.debug(StringBuilderHelper.builderFor("getClientAliases returns ").append(keyAlias).toString());
        // keyType and issuers are ignored, so the single alias is offered for any key type or
        // issuer list.
        return new String[]{keyAlias};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        logger.debug(StringBuilderHelper.builderFor("chooseClientAlias, returns ").append(keyAlias).toString());
        return keyAlias;
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals) {
        // No server identity is offered: an empty array here and null from chooseServerAlias.
        return new String[0];
    }

    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        logger.debug(StringBuilderHelper.builderFor("getCertificateChain: ").append(certificateAlias).toString());
        try {
            // The alias argument is ignored; the chain always has one element, the certificate
            // under certificateAlias, and a keystore error yields null instead of an exception.
            java.security.cert.Certificate certificate = keyStore.getCertificate(certificateAlias);
            return new X509Certificate[]{(X509Certificate) certificate};
        } catch (KeyStoreException e) {
            logger.error("getCertificateChain", e);
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        logger.debug(StringBuilderHelper.builderFor("getPrivateKey: ").append(keyAlias).toString());
        try {
            // Returns the key under keyAlias regardless of the alias argument; lookup errors are
            // logged and turned into null.
            return (PrivateKey) keyStore.getKey(keyAlias, null);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
            logger.error("getPrivateKey", e);
            return null;
        }
    }
}
