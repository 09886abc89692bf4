/*
 * Builds the JSON request envelope for a command. The constructor stores the caller's API key,
 * reads a version key and an app token from the given Context, and collects device, package and
 * locale values into deviceData. Callers then fill the public commandName and commandData fields.
 * toString serialises everything into one JSON string.
 */
package at.lanrotia.mobsig.library.dataClasses.JsonCommands;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.constants.Library;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseCommand.class);

    private String apiKey;
    private String versKey;
    private String appToken;
    public String commandName;
    public JSONObject commandData;
    private JSONObject deviceData;

    /**
     * Every Context-derived value is read once, here. A command built before an app token is
     * stored keeps the value PreferenceData returned at that moment.
     */
    public BaseCommand(Context context, String apiKey) {
        this.apiKey = apiKey;
        this.versKey = Library.getVersionKey(context);
        this.appToken = PreferenceData.getAppToken(context);
        this.commandName = "";
        this.commandData = null;
        this.deviceData = new JSONObject();
        generateDeviceData(context);
    }

    private void generateDeviceData(Context context) {
        // Any failure while filling is logged and swallowed, so construction never fails here.
        // deviceData then keeps the keys that were put before the failure.
        try {
            deviceData = new JSONObject();
            deviceData.put("manufacturer", Build.MANUFACTURER);
            deviceData.put("brand", Build.BRAND);
            deviceData.put("model", Build.MODEL);
            deviceData.put("device", Build.DEVICE);
            deviceData.put("product", Build.PRODUCT);
            deviceData.put("hardware", Build.HARDWARE);
            deviceData.put("smartphoneOSVersion", String.valueOf(Build.VERSION.SDK_INT));

            // SECURITY_PATCH exists only from API 23 (M), so older devices send no patchLevel key
            // at all.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceData.put("patchLevel", Build.VERSION.SECURITY_PATCH);
            }

            PackageManager pManager = context.getPackageManager();
            try {
                PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
                deviceData.put("clientVersion", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException ex) {
                deviceData.put("clientVersion", ex.getMessage());
            }
            deviceData.put("libVersion", MobSigLibraryInfo.getVersionName());
            deviceData.put("locale", Locale.getDefault().getLanguage());
        } catch (Exception ex) {
            LOGGER.error("exception generateDeviceData", ex);
        }
    }

    @Override
    public String toString() {
        // A new object is built on each call, so changes to commandName or commandData before
        // serialising are picked up. commandData is added only when it is non-null, and on a JSON
        // error an empty string is returned instead of throwing.
        try {
            JSONObject json = new JSONObject();
            json.put("apiKey", apiKey);
            json.put("versKey", versKey);
            json.put("appToken", appToken);
            json.put("commandName", commandName);
            json.put("deviceData", deviceData);
            if(null != commandData) {
                json.put("commandData", commandData);
            }

            return json.toString();
        } catch (Exception ex) {
            LOGGER.error("exception toString", ex);
        }
        return "";
    }
}
