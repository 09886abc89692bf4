/*
 * Holds five device description strings read once from JSON and never changed afterwards. parse
 * reads each value with OrgJsonFix.optString, and toJsonObject writes the values back under the
 * same five keys. The getters just expose the fields. BindingPostRequest uses parse for its nested
 * "deviceInfo" object and toJsonObject when serialising.
 */
package at.prilara.bindingclient.data;

import at.prilara.common.OrgJsonFix;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingDeviceInfo {
    public final String osType;
    public final String packageName;
    public final String osVersion;
    public final String patchLevel;
    public final String deviceName;

    public BindingDeviceInfo(String osType, String packageName, String osVersion, String patchLevel, String deviceName) {
        this.osType = osType;
        this.packageName = packageName;
        this.osVersion = osVersion;
        this.patchLevel = patchLevel;
        this.deviceName = deviceName;
    }

    public static BindingDeviceInfo parse(JSONObject jsonObject) {
        return new BindingDeviceInfo(
            OrgJsonFix.optString(jsonObject, "osType"),
            OrgJsonFix.optString(jsonObject, "packageName"),
            OrgJsonFix.optString(jsonObject, "osVersion"),
            OrgJsonFix.optString(jsonObject, "patchLevel"),
            OrgJsonFix.optString(jsonObject, "deviceName"));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPatchLevel() {
        return patchLevel;
    }

    /**
     * org.json's put removes the key when the value is null, so any null field is simply absent
     * from the output.
     */
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject()
                .put("osType", osType)
                .put("packageName", packageName)
                .put("osVersion", osVersion)
                .put("patchLevel", patchLevel)
                .put("deviceName", deviceName);

    }

    @Override
    public String toString() {
        // The label is "DeviceInfo", not the class name, which matters to anyone searching logs
        // for it.
        return "DeviceInfo{" +
                "osType='" + osType + '\'' +
                ", packageName='" + packageName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", patchLevel='" + patchLevel + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
