/*
 * Holds the fields of a JOSE header for JWS or JWE and converts between them and JSON. fromJSON
 * maps the alg and enc names onto the JoseAlg and JoseEnc enums and copies x5t#S256, kid, epk, apu
 * and apv when present. toString returns the parsed text unchanged, or builds JSON from the fields
 * and caches it. Because both directions share that cached string, field edits show up only with
 * forceNewGeneration.
 */
package at.lanrotia.mobsig.library.jws;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoseHeader {
  private static final Logger LOGGER = LoggerFactory.getLogger(JoseHeader.class);

  /**
   * Holds the raw text from fromJSON or the last built JSON, and toString() returns it for as long
   * as it is set.
   */
  private String m_as_string = null;

  /**
   * Stays unknown when the header names an alg not listed in fromJSON. toString then returns {}.
   */
  public JoseAlg alg = JoseAlg.unknown;
  /**
   * Null for a JWS header or an unrecognised enc, in which case no enc key is written.
   */
  public JoseEnc enc = null;
  public String x5t_S256; // BASE64Url
  public Jwk epk = null;
  public String kid = null;
  public String apu = null;
  public String apv = null;

  /**
   * Returns null for null or empty input, a missing alg, or any parse error.
   */
  public static JoseHeader fromJSON(String json) {
    try {
      JoseHeader res = null;
      if (json != null && !json.isEmpty()) {
        res = new JoseHeader();
        // Kept so that toString() gives back the exact input text rather than a rebuilt one whose
        // spacing or key order could differ.
        res.m_as_string = json;

        JSONObject header = new JSONObject(json);
        String name;

        // check alg
        if (!header.has("alg")) return null;
        // Names are matched case-insensitively; any other name leaves alg as unknown.
        name = header.getString("alg");
        if (name.equalsIgnoreCase("RSA-OAEP")) {
          res.alg = JoseAlg.RSA_OAEP;
        }
        else if (name.equalsIgnoreCase("RSA-OAEP-256")) {
          res.alg = JoseAlg.RSA_OAEP_256;
        }
        else if (name.equalsIgnoreCase("ECDH-ES")) {
          res.alg = JoseAlg.ECDH_ES;
        }
        else if (name.equalsIgnoreCase("RSA1_5")) {
          res.alg = JoseAlg.RSA1_5;
        }
        else {
          // These enum names equal their JOSE names, so name() can be compared directly. The four
          // above differ, for example RSA_OAEP against RSA-OAEP, and need explicit branches.
          for (JoseAlg signatureAlg : new JoseAlg[]{JoseAlg.RS256, JoseAlg.RS512, JoseAlg.PS256, JoseAlg.PS512, JoseAlg.ES256, JoseAlg.ES512}) {
            if (name.equalsIgnoreCase(signatureAlg.name())) {
              res.alg = signatureAlg;
            }
          }
        }

        // enc, present in a JWE header only
        name = header.optString("enc");
        // optString returns an empty string when enc is missing, so no branch matches and enc
        // stays null.
        if (name.equalsIgnoreCase("A128GCM")) {
          res.enc = JoseEnc.A128GCM;
        }
        else if (name.equalsIgnoreCase("A256GCM")) {
          res.enc = JoseEnc.A256GCM;
        }
        else if (name.equalsIgnoreCase("A128CBC-HS256")) {
          res.enc = JoseEnc.A128CBC_HS256;
        }
        else if (name.equalsIgnoreCase("A256CBC-HS512")) {
          res.enc = JoseEnc.A256CBC_HS512;
        }

        // x5t_S256
        if (header.has("x5t#S256")) {
          res.x5t_S256 = header.getString("x5t#S256");
        }
        // kid
        if (header.has("kid")) {
          res.kid = header.getString("kid");
        }
        // epk
        if (header.has("epk")) {
          JSONObject epk = header.getJSONObject("epk");
          res.epk = Jwk.fromJSON(epk);
        }
        // apu
        if (header.has("apu")) {
          res.apu = header.getString("apu");
        }
        // apv
        if (header.has("apv")) {
          res.apv = header.getString("apv");
        }
      }
      else {
        return null;
      }
      return res;
    }
    catch (Exception ex) {
      // A malformed document or a member of the wrong JSON type ends up here and yields null.
      LOGGER.error("Exception fromJSON", ex);
      return null;
    }
  }

  public String toString() {
    return this.toString(false);
  }
  public String toString(boolean forceNewGeneration) {
    // The cached text is returned unless forced, so fields changed after fromJSON or after a
    // previous call are ignored until forceNewGeneration is true.
    if (!forceNewGeneration && m_as_string != null) {
      return m_as_string;
    }

    try {
      boolean errorDetected = false;
      JSONObject json = new JSONObject();

      // Maps each enum back to its JOSE spelling. An alg outside these cases, such as unknown,
      // marks an error.
      switch (alg) {
        case RSA_OAEP:
          json.put("alg", "RSA-OAEP");
          break;
        case RSA_OAEP_256:
          json.put("alg", "RSA-OAEP-256");
          break;
        case RSA1_5:
          json.put("alg", "RSA1_5");
          break;
        case ECDH_ES:
          json.put("alg", "ECDH-ES");
          break;
        case RS256:
          json.put("alg", "RS256");
          break;
        case RS512:
          json.put("alg", "RS512");
          break;
        case PS256:
          json.put("alg", "PS256");
          break;
        case PS512:
          json.put("alg", "PS512");
          break;
        case ES256:
          json.put("alg", "ES256");
          break;
        case ES512:
          json.put("alg", "ES512");
          break;
        default:
          LOGGER.error("invalid value for alg");
          errorDetected = true;
          break;
      }

      // enc
      if (enc != null) {
        switch (enc) {
          case A128GCM:
            json.put("enc", "A128GCM");
            break;
          case A256GCM:
            json.put("enc", "A256GCM");
            break;
          case A128CBC_HS256:
            json.put("enc", "A128CBC-HS256");
            break;
          case A256CBC_HS512:
            json.put("enc", "A256CBC-HS512");
            break;
          default:
            LOGGER.error("invalid value for enc");
            errorDetected = true;
            break;
        }
      }

      // An empty string counts as absent and is left out, the same as null.
      if (x5t_S256 != null && !x5t_S256.isEmpty()) {
        json.put("x5t#S256", x5t_S256);
      }

      if (kid != null && !kid.isEmpty()) {
        json.put("kid", kid);
      }

      if (epk != null) {
        json.put("epk", epk.toObject());
      }

      if (apu != null && !apu.isEmpty()) {
        json.put("apu", apu);
      }

      if (apv != null && !apv.isEmpty()) {
        json.put("apv", apv);
      }

      // An error returns {} without touching the cache, so a later call tries again.
      if (errorDetected) return "{}";

      // Cached so that later calls without forcing return this text.
      this.m_as_string = json.toString();

      return this.m_as_string;
    }
    catch (Exception ex) {
      LOGGER.error("exception in JoseHeader.toString()", ex);
    }
    return "{}";
  }
}
