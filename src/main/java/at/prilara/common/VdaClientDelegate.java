package at.prilara.common;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the outcome of a VdaClient: a "call" to make, a "createCAdES" result, or an error.
 */
public interface VdaClientDelegate {
    void success(String url, String method, Map<String, String> params);

    void success(JSONObject requestData, JSONObject payload);

    void error(Throwable t);
}
