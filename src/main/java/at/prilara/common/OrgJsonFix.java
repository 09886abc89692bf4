/*
 * Wraps JSONObject.optString so that a key which is missing or holds JSON null returns null, or
 * the given fallback, rather than a string produced by org.json.
 */
package at.prilara.common;

import org.json.JSONObject;

public class OrgJsonFix {

    public static String optString(JSONObject jsonObject, String name){
        if (jsonObject.isNull(name)) {
            return null;
        }
        return jsonObject.optString(name);
    }

    public static String optString(JSONObject jsonObject, String name, String fallback){
        if (jsonObject.isNull(name)) {
            return fallback;
        }
        return jsonObject.optString(name, fallback);
    }
}
