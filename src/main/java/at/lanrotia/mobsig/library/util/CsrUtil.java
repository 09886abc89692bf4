/*
 * Builds PKCS#10 certification request data for a device key. The subject is CN set to the device
 * id plus fixed O and OU parts, and every request carries an extensionRequest attribute holding a
 * critical basicConstraints extension. generateCSR builds and signs a complete request in one step
 * through the nested JCESigner. getRequestInfo, getDataToSign and prepareSignature split the same
 * work so a caller can sign the DER request-info bytes separately. The signature algorithm follows
 * the key algorithm: RSA maps to SHA256withRSA and EC to SHA256withECDSA.
 */
package at.lanrotia.mobsig.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CsrUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsrUtil.class);

    /**
     * %s is replaced by the device id, and the result is parsed by X500Name.
     */
    private static final String SUBJECT_PATTERN = "CN=%s, O=Sampleorg, OU=OrgUnit";
    private static final String SIGNATURE_ALGORITHM_SHA256_WITH_RSA = "SHA256withRSA";
    private static final String SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA = "SHA256withECDSA";
    private static final String KEY_ALGO_RSA = "RSA";
    private static final String KEY_ALGO_EC = "EC";


    /**
     * Returns null when the key algorithm is neither "RSA" nor "EC" (an exact, case-sensitive
     * match) or when any step throws.
     */
    public static PKCS10CertificationRequest generateCSR(PrivateKey privKey, PublicKey pubKey, String deviceId) {
        PKCS10CertificationRequest csr = null;
        try {
            String subject = String.format(SUBJECT_PATTERN, deviceId);
            final String keyAlgo = privKey.getAlgorithm();
            JCESigner signer = null;
            if (keyAlgo.equals(KEY_ALGO_RSA)) {
                signer = new JCESigner(privKey, SIGNATURE_ALGORITHM_SHA256_WITH_RSA);
            } else if (keyAlgo.equals(KEY_ALGO_EC)) {
                signer = new JCESigner(privKey, SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA);
            }
            if (signer != null) {
                PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pubKey);
                ExtensionsGenerator extGen = new ExtensionsGenerator();
                // The extension is marked critical, and BasicConstraints(true) sets the cA flag.
                extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
                // build writes the encoded request info into the signer's output stream, then asks
                // it for the signature.
                csr = p10Builder.build(signer);
            } else {
                LOGGER.error("Can't generate signer for algorithm " + keyAlgo);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return csr;
    }

    /**
     * Assembles the same request info that generateCSR signs, but by hand and unsigned. Returns
     * null if anything throws.
     */
    public static CertificationRequestInfo getRequestInfo(final PublicKey pubKey, final String deviceId) {
        CertificationRequestInfo requestInfo = null;
        try {
            String subject = String.format(SUBJECT_PATTERN, deviceId);
            X500Name subjectName = new X500Name(subject);
            // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo DER encoding, which
            // is parsed back here.
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

            List<Attribute> attributes = new ArrayList<>();
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extGen.generate())));

            ASN1EncodableVector attributeSet = new ASN1EncodableVector();
            // The single attribute is copied into an ASN.1 vector so it can be wrapped in a DER
            // SET.
            for (Object attributeItem : attributes) {
                attributeSet.add(Attribute.getInstance(attributeItem));
            }
            DERSet set = new DERSet(attributeSet);
            requestInfo = new CertificationRequestInfo(subjectName, subPubKeyInfo, set);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return requestInfo;
    }

    /**
     * Returns a Signature already initialised for signing, or null for other key algorithms. The
     * caller must still feed it data, such as getDataToSign's bytes, and call sign. Unlike the
     * builders, this method propagates its exceptions.
     */
    public static Signature prepareSignature(PrivateKey privKey) throws NoSuchAlgorithmException, InvalidKeyException {
        final String keyAlgo = privKey.getAlgorithm();
        Signature sig = null;
        if (keyAlgo.equals(KEY_ALGO_RSA)) {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM_SHA256_WITH_RSA);
            sig.initSign(privKey);
        } else if (keyAlgo.equals(KEY_ALGO_EC)) {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA);
            sig.initSign(privKey);
        }
        return sig;
    }

    /**
     * Builds the same request info as getRequestInfo and returns its DER bytes. An IOException
     * becomes an IllegalStateException instead of a null result.
     */
    public static byte[] getDataToSign(final PublicKey pubKey, final String deviceId) {
        try {
            // request info (ASN.1 object)
            String subject = String.format(SUBJECT_PATTERN, deviceId);
            X500Name subjectName = new X500Name(subject);
            SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

            List<Attribute> attributes = new ArrayList<>();
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extGen.generate())));

            ASN1EncodableVector attributeSet = new ASN1EncodableVector();
            for (Object attributeItem : attributes) {
                attributeSet.add(Attribute.getInstance(attributeItem));
            }
            DERSet set = new DERSet(attributeSet);
            CertificationRequestInfo requestInfo = new CertificationRequestInfo(subjectName, subPubKeyInfo, set);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(requestInfo.getEncoded(ASN1Encoding.DER));
            output.close();
            return output.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("cannot produce certification request signature");
        }
    }


    /**
     * Adapts a JCA Signature to the library's ContentSigner. Bytes written to the output stream
     * are buffered and signed in one pass in getSignature. The buffer is never cleared, so each
     * instance serves one request.
     */
    private static class JCESigner implements ContentSigner {

        /**
         * Keys are lowercased algorithm names, matching the lowercased mAlgo.
         */
        private static Map<String, AlgorithmIdentifier> ALGOS = new HashMap<>();

        static {
            // Each entry pairs a signature algorithm name with the object identifier written into
            // the request.
            ALGOS.put(SIGNATURE_ALGORITHM_SHA256_WITH_RSA.toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")));
            ALGOS.put(SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA.toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")));
        }

        private String mAlgo;

        private ByteArrayOutputStream outputStream;

        private Signature signature;

        /**
         * Failures from getInstance or initSign surface as IllegalArgumentException, which
         * generateCSR catches and turns into a null result.
         */
        JCESigner(PrivateKey key, String sigAlgorithm) {
            mAlgo = sigAlgorithm.toLowerCase();
            try {
                outputStream = new ByteArrayOutputStream();
                signature = Signature.getInstance(sigAlgorithm);
                signature.initSign(key);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // Only the two registered algorithms resolve; any other name throws.
            AlgorithmIdentifier algoId = ALGOS.get(mAlgo);
            if (algoId == null) {
                throw new IllegalArgumentException("Does not support algo: " + mAlgo);
            }
            return algoId;
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public byte[] getSignature() {
            try {
                // The whole buffer is signed at once. On failure the error is logged and null is
                // returned.
                signature.update(outputStream.toByteArray());
                return signature.sign();
            } catch (GeneralSecurityException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        }
    }
}
