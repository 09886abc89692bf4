/*
 * Holds a JSON Web Key as plain public fields and converts it to and from org.json objects.
 * Reading accepts kty values of RSA or EC in any letter case. It copies only the members of that
 * key type, and a kty value outside those two rejects the whole key. A missing kty leaves the type
 * null, so only the common members are read. Writing requires a key type, and toString falls back
 * to "{}" whenever the object cannot be produced.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jwk {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jwk.class);

    public KeyType kty;
    public String alg;
    public String kid;
    public String x5u;
    public String rsa_n;
    public String rsa_d;
    public String rsa_e;
    public String ec_crv;
    public String ec_x;
    public String ec_y;
    public String ec_d;

    /**
     * Strips every whitespace character, including interior ones, so a wrapped base64url value
     * such as "ab cd\n" becomes "abcd".
     */
    private static String clean(String value) {
        return value.replaceAll("\\s+","");
    }

    public static Jwk fromJSON(String value) {

        if (null == value || value.isEmpty()) {
            // Null or empty input returns null without logging, while malformed JSON is logged and
            // also returns null.
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(value);
            return fromJSON(jsonObject);
        } catch (Exception ex) {
            LOGGER.error("Exception fromJSON", ex);
        }

        return null;
    }

    public static Jwk fromJSON(JSONObject jsonObject) {

        try {

            Jwk jwk = new Jwk();

            // kty is optional here. Without it, jwk.kty stays null and the type-specific branches
            // below are skipped.
            if (jsonObject.has("kty")) {
                String kty = jsonObject.getString("kty");
                if (kty.equalsIgnoreCase("RSA")) {
                    jwk.kty = KeyType.RSA;
                }
                else if (kty.equalsIgnoreCase("EC")) {
                    jwk.kty = KeyType.EC;
                }
                else {
                    LOGGER.error("unknown keytype " + kty);
                    return null;
                }
            }
            if (jsonObject.has("alg")) {
                // getString throws for a non-string member such as a number, and the catch turns
                // that into a null result for the whole key.
                jwk.alg = clean(jsonObject.getString("alg"));
            }
            if (jsonObject.has("kid")) {
                jwk.kid = clean(jsonObject.getString("kid"));
            }
            if (jsonObject.has("x5u")) {
                jwk.x5u = clean(jsonObject.getString("x5u"));
            }
            if (KeyType.RSA == jwk.kty) {
                if (jsonObject.has("n")) {
                    jwk.rsa_n = clean(jsonObject.getString("n"));
                }
                // JSON member "d" is stored in rsa_d or ec_d depending on the key type read above.
                if (jsonObject.has("d")) {
                    jwk.rsa_d = clean(jsonObject.getString("d"));
                }
                if (jsonObject.has("e")) {
                    jwk.rsa_e = clean(jsonObject.getString("e"));
                }
            }
            else if (KeyType.EC == jwk.kty) {
                if (jsonObject.has("crv")) {
                    jwk.ec_crv = clean(jsonObject.getString("crv"));
                }
                if (jsonObject.has("x")) {
                    jwk.ec_x = clean(jsonObject.getString("x"));
                }
                if (jsonObject.has("y")) {
                    jwk.ec_y = clean(jsonObject.getString("y"));
                }
                if (jsonObject.has("d")) {
                    jwk.ec_d = clean(jsonObject.getString("d"));
                }
            }

            return jwk;

        } catch (Exception ex) {
            LOGGER.error("Exception fromJSON", ex);
        }

        return null;
    }

    public JSONObject toObject() {

        try {

            JSONObject jsonObject = new JSONObject();

            if (KeyType.RSA == kty) {
                jsonObject.put("kty", "RSA");
            }
            else if (KeyType.EC == kty) {
                jsonObject.put("kty", "EC");
            }
            else {
                LOGGER.error("no keytype");
                // A key without a type cannot be written. toString then returns "{}".
                return null;
            }
            // Common members are omitted when null or empty. The key-specific members below are
            // omitted only when null, so an empty string is still written.
            if (null != kid && !kid.isEmpty()) {
                jsonObject.put("kid", kid);
            }
            if (null != alg && !alg.isEmpty()) {
                jsonObject.put("alg", alg);
            }
            if (null != x5u && !x5u.isEmpty()) {
                jsonObject.put("x5u", x5u);
            }

            if (KeyType.RSA == kty) {
                if (rsa_n != null) {
                    jsonObject.put("n", rsa_n);
                }
                if (rsa_d != null) {
                    jsonObject.put("d", rsa_d);
                }
                if (rsa_e != null) {
                    jsonObject.put("e", rsa_e);
                }
            }
            else if (KeyType.EC == kty) {
                if (ec_crv != null) {
                    jsonObject.put("crv", ec_crv);
                }
                if (ec_x != null) {
                    jsonObject.put("x", ec_x);
                }
                if (ec_y != null) {
                    jsonObject.put("y", ec_y);
                }
                if (ec_d != null) {
                    jsonObject.put("d", ec_d);
                }
            }

            return jsonObject;

        } catch (Exception ex) {
            LOGGER.error("exception in Jwk.toObject()", ex);
        }

        return null;
    }

    public String toString() {

        try {
            JSONObject jsonObject = toObject();
            if (null != jsonObject) {
                // Member order in the output text is not fixed by JSONObject.
                return jsonObject.toString();
            }
        } catch (Exception ex) {
            LOGGER.error("exception in Jwk.toString()", ex);
        }

        return "{}";
    }

}
