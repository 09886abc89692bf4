/*
 * Handles JWS compact serialization for both verifying and producing signatures. parse splits a
 * three-part token and keeps the original signing input alongside the decoded header and payload.
 * verify maps the header's alg to a JCA algorithm and checks the signature against a certificate.
 * ES signatures are first converted from raw R||S form to DER. To sign, callers fill
 * protectedHeader and payload, sign the bytes from getToBeSigned externally, store the result with
 * setSignature and read the token from getSignedData. Both paths write the shared tbs field.
 */
package at.lanrotia.mobsig.library.jws;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class JwsSignature {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwsSignature.class);

    public JoseHeader protectedHeader = null;
    public String payload = null;
    private String signature = null;
    /**
     * Signing input: the encoded header and payload joined by a dot.
     */
    private String tbs = null;

    public JwsSignature() {
        protectedHeader = new JoseHeader();
    }

    public boolean parse(String data) {

        try {

            if (data == null || data.isEmpty()) {
                return false;
            }

            // Trailing empty parts are dropped by split, so "a.b." gives two segments and is
            // rejected.
            String[] segments = data.split("\\.");

            if (3 != segments.length) {
                return false;
            }

            signature = segments[2];
            // The received segments are kept verbatim, so verification covers exactly the bytes
            // that were signed rather than a re-encoding.
            tbs = segments[0]+"."+segments[1];

            protectedHeader = JoseHeader.fromJSON(JwHelper.base64UrlDecodeToString(segments[0]));
            if (null == protectedHeader) {
                return false;
            }

            payload = JwHelper.base64UrlDecodeToString(segments[1]);
            if (null == payload) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            LOGGER.error("exception in JwsSignature.parse()", ex);
        }

        return false;
    }

    public boolean verify(X509Certificate certificate) {

        if (null == protectedHeader
                || payload == null
                || signature == null
                || tbs == null) {
            return false;
        }

        String signatureAlgorithm = null;
        boolean reformatEcdsaSignature = false;

        try {

            // A null alg throws here, and the catch returns false.
            switch (protectedHeader.alg) {
                case PS256:
                    signatureAlgorithm = "SHA256WITHRSAANDMGF1";
                    break;
                case PS512:
                    signatureAlgorithm = "SHA512WITHRSAANDMGF1";
                    break;
                case RS256:
                    signatureAlgorithm = "SHA256WITHRSA";
                    break;
                case RS512:
                    signatureAlgorithm = "SHA512WITHRSA";
                    break;
                case ES256:
                    // JWS carries ECDSA signatures as fixed-length R||S bytes, while the JCA
                    // verifier expects DER, hence the flag.
                    signatureAlgorithm = "SHA256WITHECDSA";
                    reformatEcdsaSignature = true;
                    break;
                case ES512:
                    signatureAlgorithm = "SHA512WITHECDSA";
                    reformatEcdsaSignature = true;
                    break;
                default:
                    LOGGER.error("invalid value for alg");
            }

            if (null == signatureAlgorithm) {
                LOGGER.error("unknown algorithm");
                return false;
            }

            byte[] signatureBytes = JwHelper.base64UrlDecode(signature);
            byte[] sig = signatureBytes;
            if (reformatEcdsaSignature) {
                sig = reformateEcdsaSignatureBeforeVerify(signatureBytes);
            }

            // The Bouncy Castle provider is registered so these algorithm names resolve. Adding it
            // again when it is already installed has no effect.
            Security.addProvider(new BouncyCastleProvider());
            Signature sg = Signature.getInstance(signatureAlgorithm);
            sg.initVerify(certificate);
            sg.update(tbs.getBytes(StandardCharsets.UTF_8));
            return sg.verify(sig);

        } catch (Exception ex) {
            LOGGER.error("exception in JwsSignature verify", ex);
        }

        return false;
    }

    public byte[] getToBeSigned() {

        if (payload == null) {
            return null;
        }

        if (null == protectedHeader) {
            return null;
        }

        // Overwrites tbs, so getSignedData afterwards uses the freshly encoded header and payload
        // rather than any parsed segments.
        tbs = JwHelper.base64UrlEncode(protectedHeader.toString())
                + "."
                + JwHelper.base64UrlEncode(payload);

        return tbs.getBytes(StandardCharsets.UTF_8);
    }

    public void setSignature(byte[] bytes) {
        // Raw signature bytes are base64url-encoded. The String overload below stores its argument
        // as is.
        signature = JwHelper.base64UrlEncode(bytes);
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignedData() {
        // If neither parse nor getToBeSigned has run, both halves read "null".
        return tbs + "." + signature;
    }

    // converts a raw R||S ECDSA signature into a DER sequence of two integers
    private byte[] reformateEcdsaSignatureBeforeVerify(byte[] signature) {

        try {

            byte[] part_r;
            byte[] part_s;

            // R and S are assumed to be equal halves. For example, a 64-byte ES256 signature
            // splits into 32 bytes each.
            int tlen = signature.length / 2;
            int index = 0;

            // When the top bit is set, one leading zero byte is added so BigInteger reads a
            // positive value. For example, R starting 0x9A becomes 33 bytes, 00 9A ....
            if ((signature[0] & 0xFF) > 0x7F) {
                part_r = new byte[tlen + 1];
            } else {
                part_r = new byte[tlen];
            }
            // Bytes are copied right-aligned, so the extra leading slot, when present, stays zero.
            System.arraycopy(signature, 0, part_r, part_r.length - tlen, tlen);
            index += tlen;

            if ((signature[index] & 0xFF) > 0x7F) {
                part_s = new byte[tlen + 1];
            } else {
                part_s = new byte[tlen];
            }
            System.arraycopy(signature, index, part_s, part_s.length - tlen, tlen);

            BigInteger r = new BigInteger(part_r);
            BigInteger s = new BigInteger(part_s);

            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            DERSequence seq = new DERSequence(v);
            return seq.getEncoded();

        } catch (Exception ex) {
            LOGGER.error("reformateEcdsaSignatureBeforeVerify", ex);
        }

        // On failure, such as an empty array, the input is returned unchanged and the verifier
        // receives the raw bytes.
        return signature;
    }

}
