/*
 * Builds a PKCS#10 certificate signing request for the given subject and key pair once biometric
 * authentication completes, and passes it to the CSR callback. There are two signing paths. When
 * authentication yields a Signature object, the request info is assembled by hand and signed
 * through it, and the private key is not touched. Otherwise a BouncyCastle content signer signs
 * with the private key directly. Failures while building are wrapped in CryptoException, while
 * authentication errors are passed through unchanged.
 */
package at.prilara.utils;

import at.prilara.common.exception.internal.CryptoException;
import at.prilara.utils.biometrics.BiometricCompatCallback;

import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsrGenerationCallback implements BiometricCompatCallback {
    public final static Logger LOGGER = LoggerFactory.getLogger(CsrGenerationCallback.class);
    public final String subject;
    public final KeyPair keyPair;
    /**
     * Used only on the Signature path to name the algorithm identifier stored in the CSR. It must
     * describe the algorithm the Signature was initialised with, or the declared algorithm and the
     * signature bytes disagree.
     */
    public final String signatureAlgorithm;
    public final KeyStoreService.GenerateCsrCallback csrCallback;
    public final KeyStoreService.CallbackError errorCallback;

    public CsrGenerationCallback(String subject, KeyPair keyPair, String signatureAlgorithm, KeyStoreService.GenerateCsrCallback csrCallback, KeyStoreService.CallbackError errorCallback) {
        this.subject = subject;
        this.keyPair = keyPair;
        this.signatureAlgorithm = signatureAlgorithm;
        this.csrCallback = csrCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onAuthenticated(Signature signature) {
        try {
            LOGGER.debug("onAuthenticated: " + signature);
            // The subject must be an X.500 distinguished-name string such as
            // "CN=device,O=Example"; a malformed string throws and ends in the error callback.
            final X500Name name = new X500Name(subject);
            final PKCS10CertificationRequest request;
            if (signature != null) {
                // Sign the request info with the already authenticated Signature instead of the private key.
                CertificationRequestInfo info =
                        new CertificationRequestInfo(name,
                                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()), new DERSet());
                // PKCS#10 signs the DER encoding of the request info, which holds the subject, the
                // public key and an empty attribute set. The update must come before sign on the
                // same Signature.
                signature.update(info.getEncoded("DER"));
                final byte[] sv = signature.sign();
                // The algorithm identifier is looked up by name, for example "SHA256withECDSA",
                // and stored together with the raw signature bytes as the request's signature.
                final PKCS10CertificationRequest csr =
                        new PKCS10CertificationRequest(new CertificationRequest(info,
                                new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm),
                                new DERBitString(sv)));
                csrCallback.success(csr);
            } else {
                final PKCS10CertificationRequestBuilder builder =
                        new JcaPKCS10CertificationRequestBuilder(name, keyPair.getPublic());
                // The algorithm follows the key type: an EC public key gets SHA256withECDSA, and
                // any other key is signed as SHA256withRSA.
                final ContentSigner signer =
                        keyPair.getPublic() instanceof ECPublicKey ?
                                new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()) :
                                new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
                request = builder.build(signer);
                csrCallback.success(request);
            }
        } catch (Throwable t) {
            LOGGER.error("onAuthenticated: error", t);
            errorCallback.error(new CryptoException(t));
        }
    }

    @Override
    public void onError(Throwable t) {
        errorCallback.error(t);
    }
}
