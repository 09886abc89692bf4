/*
 * Adapts VDA client outcomes to one success callback and one error callback supplied at
 * construction. Failures are logged and forwarded unchanged. Each success is wrapped in a JSON
 * object with success true: either the next request's url, method and parameters, or the request
 * data and result objects. A JSONException while building that object is reported through the
 * error callback as an InternalException.
 */
package at.prilara.vda;

import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.VdaClientDelegate;
import at.prilara.common.exception.internal.InternalException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaToCordovaPluginDelegate implements VdaClientDelegate {

    public static final Logger logger =
            LoggerFactory.getLogger(VdaToCordovaPluginDelegate.class);

    public final JsonObjectSuccess successCallback;
    public final Error errorCallback;

    public VdaToCordovaPluginDelegate(JsonObjectSuccess successCallback, Error errorCallback) {
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void error(Throwable error) {
        logger.error("error", error);
        errorCallback.error(error);
    }

    @Override
    public void success(String endpointUrl, String method, Map<String, String> requestParams) {
        logger.debug(String.format("success: %s, %s, %s", endpointUrl, method, requestParams));
        try {
            JSONObject requestParamsJson = new JSONObject();
            // Each map entry becomes a string field of reqParams. Under org.json a null value
            // leaves its key out, and an empty map gives an empty object.
            for (Map.Entry<String, String> lParam : requestParams.entrySet()) {
                requestParamsJson.put(lParam.getKey(), lParam.getValue());
            }
            final JSONObject lResult = new JSONObject()
                    .put("success", true)
                    .put("url", endpointUrl)
                    .put("method", method)
                    .put("reqParams", requestParamsJson);

            successCallback.success(lResult);
        } catch (JSONException e) {
            errorCallback.error(new InternalException(e));
        }
    }

    @Override
    public void success(JSONObject requestData, JSONObject result) {
        logger.debug(String.format("success: %s, %s", requestData.toString(), result.toString()));
        try {
            final JSONObject lResult = new JSONObject()
                    .put("success", true)
                    .put("response", requestData)
                    .put("payload", result);

            successCallback.success(lResult);
        } catch (JSONException e) {
            errorCallback.error(new InternalException(e));
        }
    }
}
