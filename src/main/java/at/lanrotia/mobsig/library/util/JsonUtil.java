package at.lanrotia.mobsig.library.util;

import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * The value of key in the JSON object text as a string, or null when either is missing.
     */
    public static String parse(String key, String json) {
        try {
            JSONObject object = new JSONObject(json);
            return object.has(key) ? object.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
