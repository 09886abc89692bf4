/*
 * Holds two strings read from a JSON object under the hyphenated keys "encrypted-jwt" and
 * "binding-service".
 */
package at.prilara.bindingclient.data;

import at.prilara.common.OrgJsonFix;

import org.json.JSONObject;

public class QrCodeContent {
    public final String encryptedJwt;
    public final String bindingService;

    public QrCodeContent(String encryptedJwt, String bindingService) {
        this.encryptedJwt = encryptedJwt;
        this.bindingService = bindingService;
    }

    /**
     * The keys use hyphens, unlike the camelCase keys of the other data classes. The JWT is stored
     * as given, with no decryption or validation.
     */
    public static QrCodeContent parse(JSONObject jsonObject) {
        return new QrCodeContent(
                OrgJsonFix.optString(jsonObject, "encrypted-jwt"),
                OrgJsonFix.optString(jsonObject, "binding-service"));
    }

    public String getBindingService() {
        return bindingService;
    }

    public String getEncryptedJwt() {
        return encryptedJwt;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("QrCodeContent{");
        // The encrypted JWT is printed in full, so logging this object writes the whole token.
        sb.append("encryptedJwt='").append(encryptedJwt).append('\'');
        sb.append(", bindingService='").append(bindingService).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
