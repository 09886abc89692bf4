/*
 * Decrypts JWE and verifies JWS compact messages with jose4j, allowing only the algorithms listed
 * in SL20Constants. Before any key is used, each path reads the certificate chain header and the
 * SHA-256 thumbprint header and ties the message to a known certificate. Decryption accepts only
 * this instance's own encryption certificate. Verification accepts only a certificate from the
 * trusted list. jose4j and Gson failures are rethrown as SL20Exception carrying their localized
 * message.
 */
package at.telrozo.signaturelibrary.SecurityLayer;

import at.telrozo.signaturelibrary.SecurityLayer.Data.VerificationResult;
import at.telrozo.signaturelibrary.SecurityLayer.Exceptions.SL20Exception;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.IJOSETools;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.SL20Constants;
import at.telrozo.signaturelibrary.SecurityLayer.Utils.X509Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.X509Util;
import org.jose4j.keys.resolvers.X509VerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class JsonSecurityUtils implements IJOSETools {

  private static final String TAG = JsonSecurityUtils.class.getName();
  /**
   * validateSignature matches chain or thumbprint headers against this list, so an empty list
   * makes every verification fail.
   */
  private List<X509Certificate> trustedCerts = new ArrayList<>();
  /**
   * Only element 0 is used, as this instance's encryption certificate, so the end-entity
   * certificate must sit at index 0.
   */
  private X509Certificate[] encCertChain = null;
  private Key encPrivKey = null;

  @Override
  public JsonElement decryptPayload(String jwe) throws SL20Exception {
    try {

      JsonWebEncryption receiverJwe = new JsonWebEncryption();
      // Key-management and content-encryption algorithms are whitelisted separately; a message
      // using any other algorithm fails with a JoseException when the plaintext is requested.
      receiverJwe
          .setAlgorithmConstraints(new AlgorithmConstraints(
              AlgorithmConstraints.ConstraintType.WHITELIST,
              SL20Constants.SL20_ALGORITHM_WHITELIST_KEYENCRYPTION.toArray(
                  new String[SL20Constants.SL20_ALGORITHM_WHITELIST_KEYENCRYPTION.size()])));
      receiverJwe.setContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(
          AlgorithmConstraints.ConstraintType.WHITELIST,
          SL20Constants.SL20_ALGORITHM_WHITELIST_ENCRYPTION.toArray(
              new String[SL20Constants.SL20_ALGORITHM_WHITELIST_ENCRYPTION.size()])));

      receiverJwe.setCompactSerialization(jwe);

      // Either header may be absent; when both are, the thumbprint branch refuses the message.
      List<X509Certificate> jweCerts = receiverJwe.getCertificateChainHeaderValue();
      String x509Thumb = receiverJwe.getX509CertSha256ThumbprintHeaderValue();

      if (jweCerts != null) {
        // make sure that the certificate chain contains the same
        // certificate
        List<X509Certificate> sortedCertChain = X509Utils.sortCertificates(jweCerts);
        // X509Certificate equality compares the encoded certificates, so only the exact
        // certificate at encCertChain[0] passes, not a different certificate with the same key.
        X509Certificate endEntityCert = sortedCertChain.get(0);
        if (!endEntityCert.equals(encCertChain[0])) {
          throw new SL20Exception("error.pdf.sl20.21");
        }
      } else {
        // If there is no chain, a missing or empty thumbprint header is refused outright.
        if (x509Thumb == null || x509Thumb.isEmpty()) {
          throw new SL20Exception("error.pdf.sl20.21");
        } else {
          // x5tS256 yields the base64url SHA-256 digest of the encoded certificate, the same form
          // the header carries, so a string comparison suffices.
          if (!X509Util.x5tS256(encCertChain[0]).equals(x509Thumb)) {
            throw new SL20Exception("error.pdf.sl20.21");
          }
        }
      }

      receiverJwe.setKey(encPrivKey);

      // Decryption happens inside getPlaintextString, and the plaintext must be JSON text or the
      // syntax error becomes an SL20Exception.
      return JsonParser.parseString(receiverJwe.getPlaintextString());

    } catch (JoseException ex) {
      throw new SL20Exception(ex.getLocalizedMessage());
    } catch (JsonSyntaxException e) {
      throw new SL20Exception(e.getLocalizedMessage());
    }
  }

  @Override
  public VerificationResult validateSignature(String jws) throws SL20Exception {
    try {
      JsonWebSignature receiverJws = new JsonWebSignature();
      receiverJws.setCompactSerialization(jws);
      receiverJws.setAlgorithmConstraints(new AlgorithmConstraints(
          AlgorithmConstraints.ConstraintType.WHITELIST,
          SL20Constants.SL20_ALGORITHM_WHITELIST_SIGNING.toArray(
              new String[SL20Constants.SL20_ALGORITHM_WHITELIST_SIGNING.size()])));

      List<X509Certificate> jwsCerts = receiverJws.getCertificateChainHeaderValue();
      String x509Thumb = receiverJws.getX509CertSha256ThumbprintHeaderValue();

      Key verificationKey;
      // A chain header wins over a thumbprint. Only the first certificate after sorting is looked
      // up in trustedCerts, and a null key marks it as untrusted.
      if (jwsCerts != null) {
        List<X509Certificate> sortedCertChain = X509Utils.sortCertificates(jwsCerts);
        X509Certificate endEntityCert = sortedCertChain.get(0);
        if (trustedCerts.contains(endEntityCert)) {
          verificationKey = endEntityCert.getPublicKey();
        } else {
          verificationKey = null;
        }
      } else {
        if (x509Thumb == null || x509Thumb.isEmpty()) {
          throw new SL20Exception("error.pdf.sl20.20");
        } else {
          // The resolver selects the trusted certificate whose thumbprint matches the header. If
          // none matches, it throws a JoseException subclass, which the catch below converts.
          X509VerificationKeyResolver resolver = new X509VerificationKeyResolver(trustedCerts);
          verificationKey = resolver.resolveKey(receiverJws, Collections.emptyList());
        }
      }

      if (verificationKey == null) {
        throw new SL20Exception("error.pdf.sl20.20");
      }

      receiverJws.setKey(verificationKey);
      boolean success = receiverJws.verifySignature();

      if (!success) {
        throw new SL20Exception("error.pdf.sl20.20");
      }

      JsonElement payload = JsonParser.parseString(receiverJws.getPayload());

      // success is always true here, since false was thrown above; a payload that is not a JSON
      // object fails in getAsJsonObject.
      return new VerificationResult(payload.getAsJsonObject(), null, success);
    } catch (JoseException ex) {
      throw new SL20Exception(ex.getLocalizedMessage());
    } catch (SL20Exception e) {
      throw e;
    }
  }
}
