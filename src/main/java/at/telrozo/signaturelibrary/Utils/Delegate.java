/*
 * Callback contract with a text-and-map success variant, a two-JSON-object success variant, and an
 * error hook.
 */
package at.telrozo.signaturelibrary.Utils;

import java.util.Map;

import org.json.JSONObject;

public interface Delegate {

    void success(String message, String resultType, Map<String, String> informations);

    void success(JSONObject tokenResult, JSONObject status) throws Exception;

    void error(Throwable t) throws Exception;
}
