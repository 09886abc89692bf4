/*
 * Holds values read from a JSON object: curve name, RSA length, subject, attestation challenge,
 * app name and post URL. The challenge is Base64-decoded on parse, kept as raw bytes, and encoded
 * again on output. toJsonObject writes the same keys that parse reads, and toString is meant for
 * logging.
 */
package at.prilara.bindingclient.data;

import android.util.Base64;

import at.prilara.common.OrgJsonFix;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingParams {
    public final String curveName;
    public final Number rsaLength;
    public final String subject;
    public final byte[] attestationChallenge;
    public final String appName;
    public final String postUrl;

    public BindingParams(String curveName, Number rsaLength, String subject, byte[] attestationChallenge, String appName, String postUrl) {
        this.curveName = curveName;
        this.rsaLength = rsaLength;
        this.subject = subject;
        this.attestationChallenge = attestationChallenge;
        this.appName = appName;
        this.postUrl = postUrl;
    }

    /**
     * optInt yields 0 when "rsaLength" is missing or not numeric, and it converts numeric strings.
     * For example, "2048" and 2048 both give 2048, while "abc" gives 0. rsaLength is therefore
     * never null after parse.
     */
    public static BindingParams parse(JSONObject jsonObject) {

        String attestationChallengeEnc = OrgJsonFix.optString(jsonObject, "attestationChallenge");
        return new BindingParams(
                OrgJsonFix.optString(jsonObject, "curveName"),
                jsonObject.optInt("rsaLength"),
                OrgJsonFix.optString(jsonObject, "subject"),
                attestationChallengeEnc == null || attestationChallengeEnc.isEmpty() ? null : Base64.decode(attestationChallengeEnc, Base64.DEFAULT),
                OrgJsonFix.optString(jsonObject, "appName"),
                OrgJsonFix.optString(jsonObject, "postUrl"));
    }

    public String getAppName() {
        return appName;
    }

    public byte[] getAttestationChallenge() {
        return attestationChallenge;
    }

    public String getCurveName() {
        return curveName;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public Number getRsaLength() {
        return rsaLength;
    }

    public String getSubject() {
        return subject;
    }

    public JSONObject toJsonObject() throws JSONException {
        final JSONObject obj = new JSONObject()
                .put("curveName", curveName)
                .put("rsaLength", rsaLength)
                .put("subject", subject)
                .put("appName", appName)
                .put("postUrl", postUrl);
        // The challenge key is only written when bytes exist. DEFAULT encoding inserts line breaks
        // every 76 characters, and the DEFAULT decode in parse accepts them.
        if (attestationChallenge != null) {
            obj.put("attestationChallenge", Base64.encodeToString(attestationChallenge, Base64.DEFAULT));
        }
        return obj;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BindingParams{");
        sb.append("curveName='").append(curveName).append('\'');
        sb.append(", rsaLength=").append(rsaLength);
        sb.append(", subject='").append(subject).append('\'');
        sb.append(", attestationChallenge=");
        if (attestationChallenge == null) sb.append("null");
        else sb.append(Base64.encodeToString(attestationChallenge, Base64.NO_WRAP));
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", postUrl='").append(postUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
