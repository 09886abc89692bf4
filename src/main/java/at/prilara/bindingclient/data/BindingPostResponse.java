/*
 * Parsed reply to the binding post: raw certificate bytes, a revocation token and a logout URL.
 */
package at.prilara.bindingclient.data;

import android.util.Base64;

import at.prilara.common.OrgJsonFix;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BindingPostResponse {
    public final byte[] certificate;
    public final String revocationToken;
    public final String logoutUrl;

    public BindingPostResponse(byte[] certificate, String revocationToken, String logoutUrl) {
        this.certificate = certificate;
        this.revocationToken = revocationToken;
        this.logoutUrl = logoutUrl;
    }

    /**
     * The whole string must be one JSON object, otherwise JSONException is thrown. The certificate
     * is Base64-decoded here, and bad Base64 surfaces as IllegalArgumentException from
     * Base64.decode, not as JSONException.
     */
    public static BindingPostResponse parse(String responseString) throws JSONException {
        JSONObject responseJson = new JSONObject(new JSONTokener(responseString));
        return new BindingPostResponse(
                Base64.decode(OrgJsonFix.optString(responseJson, "certificate"), Base64.DEFAULT),
                OrgJsonFix.optString(responseJson, "revocationToken"),
                OrgJsonFix.optString(responseJson, "logoutUrl"));
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getRevocationToken() {
        return revocationToken;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("BindingPostResponse{");
        sb.append("certificate=");
        if (certificate == null) sb.append("null");
        else sb.append(Base64.encodeToString(certificate, Base64.NO_WRAP));
        sb.append(", revocationToken='").append(revocationToken).append('\'');
        sb.append(", logoutUrl='").append(logoutUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
