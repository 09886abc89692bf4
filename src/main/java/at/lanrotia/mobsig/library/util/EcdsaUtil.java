/*
 * Verifies SHA256withECDSA signatures over Base64-encoded messages. The public key is looked up by
 * id through SignatureServerConfig. Signatures arrive as raw r followed by s, and
 * DEREncodeSignature rewrites them as the DER SEQUENCE that Java's Signature expects. Any failure
 * along the way yields false instead of an exception.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

public class EcdsaUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(EcdsaUtil.class);

  private EcdsaUtil() {
  }

  /**
   * Returns true only when verification succeeds. Every exception, including a malformed signature
   * or key, is logged and gives false.
   */
  public static boolean isValidSignature(String pubKeyID, String txSerializedB64, String signatureB64) {
    boolean signatureValid = false;
    try {
      byte[] txSerialized = Base64.decode(txSerializedB64);
      // A signature that cannot be split throws IllegalStateException, which the catch below turns
      // into false.
      byte[] DERSignature = DEREncodeSignature(signatureB64);
      Signature sig = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
      sig.initVerify(getPublicKeyFromBytes(SignatureServerConfig.getPublicSigningKey(pubKeyID)));
      sig.update(txSerialized);
      signatureValid = sig.verify(DERSignature);
    } catch (Exception e) {
      LOGGER.error("Error verifying message: " + txSerializedB64);
      LOGGER.error("Exception when validating signature ", e);
    }
    return signatureValid;
  }

  /**
   * Takes r,s components from an ecdsa signature and produces a signature in DER enc
   * format that is readable by Java library functions.
   *
   * @param signature ECDSA signature split into r,s each 32B long and base64 encoded
   * @return ECDSA signature in DER encoding readable by Java/SC
   */
  private static byte[] DEREncodeSignature(String signature) {
    // Bytes 0–31 become r and bytes 32–63 become s. Input shorter than 64 bytes makes arraycopy
    // throw, which is rethrown as IllegalStateException. Bytes past 64 are ignored.
    byte[] r = null;
    byte[] s = null;
    try {
      byte[] signatureBytes = Base64.decode(signature);
      r = new byte[32];
      System.arraycopy(signatureBytes, 0, r, 0, 32);
      s = new byte[32];
      System.arraycopy(signatureBytes, 32, s, 0, 32);
    } catch (Exception e) {
      LOGGER.error("Error decoding signature: " + signature);
      LOGGER.error("Exception", e);
      throw new IllegalStateException(e);
    }


    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream dOut = new DEROutputStream(bOut);
    ASN1EncodableVector v = new ASN1EncodableVector();

    // The sign argument of 1 reads the bytes as unsigned. An r starting with 0x80 therefore stays
    // positive, and DER encodes it with a leading 0x00.
    v.add(new ASN1Integer(new BigInteger(1, r)));
    v.add(new ASN1Integer(new BigInteger(1, s)));

    try {
      // Produces SEQUENCE { INTEGER r, INTEGER s }.
      dOut.writeObject(new DERSequence(v));
    } catch (IOException e) {
      LOGGER.error("IOException in DEREncodeSignature, should not happen", e);
      throw new IllegalStateException(e);
    }
    return bOut.toByteArray();
  }

  /**
   * Expects DER bytes of an X.509 SubjectPublicKeyInfo for an EC key.
   */
  private static PublicKey getPublicKeyFromBytes(byte[] pubKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    Security.addProvider(new BouncyCastleProvider());
    X509EncodedKeySpec ks = new X509EncodedKeySpec(pubKey);
    KeyFactory kf = KeyFactory.getInstance("EC");
    return kf.generatePublic(ks);
  }

}
