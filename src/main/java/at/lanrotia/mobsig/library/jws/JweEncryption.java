/*
 * Builds and reads JWE compact serializations with AES-GCM content encryption. encrypt picks the
 * key-management algorithm from the certificate's public key type. For RSA it wraps a random
 * 32-byte content key with RSA-OAEP-256. For EC it derives the content key through ECDH-ES with an
 * ephemeral key pair, puts that pair's public key in the header and leaves the encrypted-key
 * segment empty. The header and the four encoded segment fields are shared state, so encrypt or
 * parse must run before the getters, toString or decryptWithkey. Decryption is split: the caller
 * takes the wrapped key from getDataToDecrypt, unwraps it with its own private key, and passes the
 * result to decryptWithkey.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.BasicAgreement;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.Arrays;

public class JweEncryption {

    private static final Logger LOGGER = LoggerFactory.getLogger(JweEncryption.class);

    /**
     * Set by encrypt or parse. The other four fields hold base64url-encoded segment text, not raw
     * bytes.
     */
    private JoseHeader joseHeader;
    private String encryptedKey;
    private String initializationVector;
    private String cipherText;
    private String authenticationTag;

    public boolean encrypt(String message, X509Certificate x5c) {

        // The string is encrypted as its UTF-8 bytes.
        return encrypt(message.getBytes(StandardCharsets.UTF_8), x5c);
    }

    public boolean encrypt(byte[] message, X509Certificate x5c) {

        try {

            // A fresh header is built on each call, so an instance can be reused, but only the
            // latest result is kept.
            joseHeader = new JoseHeader();
            joseHeader.enc = JoseEnc.A256GCM;

            PublicKey publicKey = x5c.getPublicKey();
            // The algorithm follows from the key's runtime type alone. Any other key type ends
            // with false before any random material is drawn.
            if (publicKey instanceof ECPublicKey) {
                joseHeader.alg = JoseAlg.ECDH_ES;
            } else if (publicKey instanceof RSAPublicKey) {
                joseHeader.alg = JoseAlg.RSA_OAEP_256;
            } else {
                LOGGER.error("unsupported public key type");
                return false;
            }

            SecureRandom secureRandom = new SecureRandom();

            // 32 bytes matches A256GCM. For ECDH-ES this random key is replaced by the derived key
            // further down.
            byte[] contentEncryptionKey = new byte[32];
            secureRandom.nextBytes(contentEncryptionKey);

            // A 12-byte (96-bit) nonce is the standard GCM IV length.
            byte[] initializationVectorBytes = new byte[12];
            secureRandom.nextBytes(initializationVectorBytes);
            initializationVector = JwHelper.base64UrlEncode(initializationVectorBytes);

            if (JoseAlg.RSA_OAEP_256 == joseHeader.alg) {

                AsymmetricBlockCipher eng = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
                RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                RSAKeyParameters pubParameters = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                eng.init(true, pubParameters);
                // OAEP output is as long as the RSA modulus. For example, a 2048-bit key turns the
                // 32-byte content key into 256 bytes.
                byte[] ret = eng.processBlock(contentEncryptionKey, 0, contentEncryptionKey.length);

                encryptedKey = JwHelper.base64UrlEncode(ret);

            } else if (JoseAlg.ECDH_ES == joseHeader.alg) {

                ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                ASN1Sequence asn1 = ASN1Sequence.getInstance(ecPublicKey.getEncoded());
                SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(asn1);
                // The algorithm parameters must be a named-curve OID. A key with explicit curve
                // parameters fails this cast, and the catch then returns false.
                ASN1ObjectIdentifier algIdentifier = (ASN1ObjectIdentifier) spki.getAlgorithm().getParameters();
                String ecCurveName = NISTNamedCurves.getName(algIdentifier);
                // Curves outside the NIST named set yield null here, which throws on the next line
                // and also ends in false.
                X9ECParameters ecParams = NISTNamedCurves.getByOID(algIdentifier);
                ECDomainParameters ecDomainParameters = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH());

                // ephemeral key pair on the recipient's curve
                ECKeyPairGenerator keyGen = new ECKeyPairGenerator();
                ECKeyGenerationParameters keyGenParms = new ECKeyGenerationParameters(ecDomainParameters, secureRandom);
                keyGen.init(keyGenParms);
                AsymmetricCipherKeyPair asymKeyPair = keyGen.generateKeyPair();
                ECPublicKeyParameters ecEphPublicKey = (ECPublicKeyParameters)asymKeyPair.getPublic();

                // Coordinates come out at the field's fixed byte length, for example 32 bytes each
                // on P-256, so leading zero bytes are kept.
                byte[] xCoord = ecEphPublicKey.getQ().getAffineXCoord().getEncoded();
                byte[] yCoord = ecEphPublicKey.getQ().getAffineYCoord().getEncoded();

                joseHeader.epk = new Jwk();
                joseHeader.epk.kty = KeyType.EC;
                joseHeader.epk.ec_crv = ecCurveName;
                joseHeader.epk.ec_x = JwHelper.base64UrlEncode(xCoord);
                joseHeader.epk.ec_y = JwHelper.base64UrlEncode(yCoord);

                BigInteger affineX = ecPublicKey.getW().getAffineX();
                BigInteger affineY = ecPublicKey.getW().getAffineY();

                // The recipient's public point is rebuilt from the JCA key on the library's curve
                // object so the agreement can operate on it.
                ECPoint point = ecParams.getCurve().createPoint(affineX, affineY);
                ECPublicKeyParameters ecPubKeyParams = new ECPublicKeyParameters(point, ecDomainParameters);

                BasicAgreement keyAgreement = new ECDHBasicAgreement();
                keyAgreement.init(asymKeyPair.getPrivate());
                BigInteger sharedSecret = keyAgreement.calculateAgreement(ecPubKeyParams);

                ECDHKeyDerivationData keyDerivationData = new ECDHKeyDerivationData();
                // The raw agreement value is handed over with the curve's field size, and the
                // 256-bit length and "A256GCM" id feed the derivation.
                keyDerivationData.setAgrrementData(sharedSecret, keyAgreement.getFieldSize());
                keyDerivationData.keyLenBits = 256;
                keyDerivationData.EncAlgoId = "A256GCM";
                // The same apu/apv values that travel in the header go into the derivation, so the
                // recipient can repeat it.
                keyDerivationData.setApu(joseHeader.apu);
                keyDerivationData.setApv(joseHeader.apv);

                contentEncryptionKey = keyDerivationData.GetCek();
                // With direct key agreement nothing is wrapped, and the serialization reads
                // "header..iv.ciphertext.tag".
                encryptedKey = "";

            } else {
                return false;
            }

            // The AAD must be computed only after alg and epk are set, because it covers the whole
            // header. Any header change after this point would invalidate the tag.
            byte[] aad = getAAD();

            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            KeyParameter keyParameter = new KeyParameter(contentEncryptionKey);
            cipher.init(true, new ParametersWithIV(keyParameter, initializationVectorBytes));
            cipher.processAADBytes(aad, 0, aad.length);
            // On encryption the output size is the message length plus the 16-byte tag, so a
            // 100-byte message gets a 116-byte buffer.
            byte[] ciphertext = new byte[cipher.getOutputSize(message.length)];
            int len = cipher.processBytes(message, 0, message.length, ciphertext, 0);
            cipher.doFinal(ciphertext, len);

            byte[] authTag = cipher.getMac();
            authenticationTag = JwHelper.base64UrlEncode(authTag);

            // GCM output ends with the tag; keep only the ciphertext part
            byte[] finalCiphertext = new byte[ciphertext.length - authTag.length];
            // With a 116-byte buffer and a 16-byte tag, the first 100 bytes are copied.
            System.arraycopy(ciphertext, 0, finalCiphertext, 0, finalCiphertext.length);
            cipherText = JwHelper.base64UrlEncode(finalCiphertext);

            return true;

        } catch (Exception ex) {
            // Any failure yields false. Fields set before the failure keep their partial values.
            LOGGER.error("exception in JweEncryption.encrypt()", ex);
        }

        return false;
    }

    private byte[] getAAD() {
        // The AAD is the ASCII bytes of the base64url header, the same text that toString emits as
        // the first segment.
        String aadStr = JwHelper.base64UrlEncode(joseHeader.toString());
        return aadStr.getBytes(StandardCharsets.US_ASCII);
    }

    public boolean parse(String jweData) {

        try {

            if (jweData == null || jweData.isEmpty()) {
                return false;
            }

            // String.split drops trailing empty strings. An empty tag segment therefore gives
            // fewer than five parts and is rejected, while an empty middle encrypted-key segment
            // (the ECDH-ES form) is kept.
            String[] segments = jweData.split("\\.");

            if (5 != segments.length) {
                return false;
            }

            // Only the header is decoded. The other segments are stored still encoded and are
            // decoded later on demand.
            joseHeader = JoseHeader.fromJSON(JwHelper.base64UrlDecodeToString(segments[0]));
            encryptedKey = segments[1];
            initializationVector = segments[2];
            cipherText = segments[3];
            authenticationTag = segments[4];
            return true;

        } catch (Exception ex) {
            LOGGER.error("exception in JweEncryption.parse()", ex);
        }

        return false;
    }

    public JoseAlg getAlg() {
        return joseHeader.alg;
    }

    public byte[] getDataToDecrypt() {

        // Only RSA key-wrapping algorithms have a wrapped key to return. For ECDH-ES and others
        // the result is null.
        if (JoseAlg.RSA1_5 == joseHeader.alg
            || JoseAlg.RSA_OAEP == joseHeader.alg
            || JoseAlg.RSA_OAEP_256 == joseHeader.alg) {

            return JwHelper.base64UrlDecode(encryptedKey);

        } else {
            LOGGER.error("jwe algorithm not supported");
        }

        return null;
    }

    public byte[] decryptWithkey(byte[] key) {

        try {

            byte[] initializationVectorBytes = JwHelper.base64UrlDecode(initializationVector);
            // The AAD is rebuilt from the parsed header's toString rather than from the received
            // segment. The tag therefore verifies only when that re-serialization reproduces the
            // sender's header text exactly.
            byte[] aad = getAAD();
            byte[] ciphertext = JwHelper.base64UrlDecode(cipherText);
            byte[] authTag = JwHelper.base64UrlDecode(authenticationTag);

            if (JoseEnc.A128GCM == joseHeader.enc
                    || JoseEnc.A256GCM == joseHeader.enc) {

                // For A128GCM only the first 16 bytes of the supplied key are used. A key shorter
                // than 16 bytes throws, and the catch returns null.
                if (JoseEnc.A128GCM == joseHeader.enc) {
                    byte[] contentEncryptionKey = new byte[16];
                    System.arraycopy(key, 0, contentEncryptionKey, 0, contentEncryptionKey.length);
                    key = contentEncryptionKey;
                }

                GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
                KeyParameter keyParameter = new KeyParameter(key);
                cipher.init(false, new ParametersWithIV(keyParameter, initializationVectorBytes));
                cipher.processAADBytes(aad, 0, aad.length);
                // The GCM cipher expects the tag appended to the ciphertext on decryption, so the
                // two decoded segments are joined again.
                byte[] combined = new byte[ciphertext.length + authTag.length];
                System.arraycopy(ciphertext, 0, combined, 0, ciphertext.length);
                System.arraycopy(authTag, 0, combined, ciphertext.length, authTag.length);
                byte[] outputBytes = new byte[cipher.getOutputSize(combined.length)];
                int len = cipher.processBytes(combined, 0, combined.length, outputBytes, 0);
                // doFinal itself throws when the tag does not verify, which leads to null through
                // the catch. The explicit comparison below repeats that check.
                cipher.doFinal(outputBytes, len);
                byte[] calculatedAuthTag = cipher.getMac();
                if (!Arrays.areEqual(calculatedAuthTag, authTag)) {
                    LOGGER.error("auth tag mismatch");
                    return null;
                }

                return outputBytes;

            } else {
                LOGGER.error("decryption algorithm not supported");
            }

        } catch (Exception ex) {
            LOGGER.error("exception decryptWithkey", ex);
        }

        return null;
    }

    public String getProtectedHeader() {
        // Re-encodes the current header, so changes to joseHeader after parse show up here.
        return JwHelper.base64UrlEncode(joseHeader.toString());
    }

    public String toString() {
        // A field that was never set is concatenated as the text "null".
        return getProtectedHeader() + "." +
                encryptedKey + "." +
                initializationVector + "." +
                cipherText + "." +
                authenticationTag;
    }

}
