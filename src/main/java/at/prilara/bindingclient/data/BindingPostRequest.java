/*
 * Holds the data posted for a binding: a params string, device info, a PKCS#10 CSR, an attestation
 * certificate chain, and the previous and current app ids. parse rebuilds the Bouncy Castle
 * objects from Base64 DER strings. toJsonObject writes them back as unwrapped Base64 under the
 * same keys. The chain keeps its JSON array order in both directions.
 */
package at.prilara.bindingclient.data;

import android.util.Base64;

import at.prilara.common.OrgJsonFix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingPostRequest {

    public final String previousAppId;
    public final String currentAppId;
    public final String params;
    public final BindingDeviceInfo deviceInfo;
    public final PKCS10CertificationRequest csr;
    public final List<X509CertificateHolder> attestationChain;

    public BindingPostRequest(String params, BindingDeviceInfo deviceInfo, PKCS10CertificationRequest csr, List<X509CertificateHolder> attestationChain, String previousAppId, String currentAppId) {
        this.previousAppId = previousAppId;
        this.currentAppId = currentAppId;
        this.params = params;
        this.deviceInfo = deviceInfo;
        this.csr = csr;
        this.attestationChain = attestationChain;
    }

    public static BindingPostRequest parse(JSONObject jsonObject) throws IOException, JSONException {
        String csrEnc = OrgJsonFix.optString(jsonObject, "csr");
        // An empty "csr" gives a null CSR. Any other value is decoded as Base64 DER, and malformed
        // bytes make the PKCS10CertificationRequest constructor throw IOException.
        PKCS10CertificationRequest csr = "".equals(csrEnc) ? null : new PKCS10CertificationRequest(Base64.decode(csrEnc, Base64.NO_WRAP));
        List<X509CertificateHolder> attestationChain = new ArrayList<>();
        // "attestationChain" is required: getJSONArray throws JSONException if it is missing,
        // while an empty array yields an empty list. Each entry must decode to a valid
        // certificate, otherwise IOException is thrown.
        JSONArray attestationChainArray = jsonObject.getJSONArray("attestationChain");
        for (int i = 0; i < attestationChainArray.length(); i++) {
            String item = attestationChainArray.getString(i);
            attestationChain.add(new X509CertificateHolder(Base64.decode(item, Base64.NO_WRAP)));
        }
        // "deviceInfo" is optional and becomes null when absent or not an object.
        JSONObject deviceInfo = jsonObject.optJSONObject("deviceInfo");
        return new BindingPostRequest(
                OrgJsonFix.optString(jsonObject, "params"),
                deviceInfo != null ? BindingDeviceInfo.parse(deviceInfo) : null,
                csr,
                attestationChain,
                OrgJsonFix.optString(jsonObject, "previousAppId"),
                OrgJsonFix.optString(jsonObject, "currentAppId"));
    }

    public List<X509CertificateHolder> getAttestationChain() {
        return attestationChain;
    }

    public PKCS10CertificationRequest getCsr() {
        return csr;
    }

    public String getCurrentAppId() {
        return currentAppId;
    }

    public BindingDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getParams() {
        return params;
    }

    public String getPreviousAppId() {
        return previousAppId;
    }

    /**
     * A null chain is written as an empty array. deviceInfo and csr, however, are dereferenced
     * directly, so both must be non-null before this is called.
     */
    public JSONObject toJsonObject() throws IOException, JSONException {
        final JSONArray chainArray = new JSONArray();
        if (attestationChain != null) {
            for (X509CertificateHolder holder : attestationChain) {
                chainArray.put(Base64.encodeToString(holder.getEncoded(), Base64.NO_WRAP));
            }
        }
        return new JSONObject()
                .put("params", params)
                .put("deviceInfo", deviceInfo.toJsonObject())
                .put("previousAppId", previousAppId)
                .put("currentAppId", currentAppId)
                .put("csr", Base64.encodeToString(csr.getEncoded(), Base64.NO_WRAP))
                .put("attestationChain", chainArray);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BindingPostRequest{");
        sb.append("previousAppId='").append(previousAppId).append('\'');
        sb.append(", currentAppId='").append(currentAppId).append('\'');
        sb.append(", params='").append(params).append('\'');
        sb.append(", deviceInfo=").append(deviceInfo);
        sb.append(", csr=").append(csr);
        // Each certificate is followed by ", "; for example, two certificates print as "[A, B, ]".
        sb.append(", attestationChain=[");
        if (attestationChain == null) sb.append("null");
        else {
            for (X509CertificateHolder holder : attestationChain) {
                try {
                    sb.append(Base64.encodeToString(holder.getEncoded(), Base64.NO_WRAP)).append(", ");
                } catch (IOException e) {
                    // A certificate that fails to encode is shown as "Error" and the loop moves
                    // on, so toString never throws.
                    sb.append("Error");
                }
            }
        }
        sb.append(']');
        sb.append('}');
        return sb.toString();
    }
}
