package at.prilara.common;

import org.json.JSONObject;

/**
 * Success callback of the library calls: receives the result as JSON.
 */
public interface JsonObjectSuccess {
    void success(JSONObject result);
}
