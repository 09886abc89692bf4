/*
 * Handles JSON command containers in a signature flow, dispatching on the payload's name. A call
 * becomes a URL, method and flat string map for the delegate; createCAdES goes to the delegate
 * unchanged; a redirect hands the command to the first VDA component adapter that accepts its URL;
 * and an error becomes an UnexpectedErrorException. Containers arrive through start, or as a JSON
 * string through resume. Failures end in delegate.error.
 */
package at.prilara.common;

import android.util.Base64;

import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.general.SignatureException;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdaClient implements SlCommandProcessor {
    public final static Logger logger = LoggerFactory.getLogger(VdaClient.class);

    public final VdaClientDelegate delegate;
    public final SignatureButtonLabelHolder signatureButtonLabelHolder;
    public final VdaHelpTextHolder helpTextHolder;

    public final VdaClientIpcCallback ipcCallback;

    public final ContextAdapter adapter;

    @Deprecated // please, use the new constructor signature (see below)
    public VdaClient(
            VdaClientDelegate delegate,
            ContextAdapter adapter,
            VdaClientIpcCallback ipcCallback,
            SignatureButtonLabel labelForSignatureButton,
            VdaHelpText vdaHelpText
    ) {
        // Converts the old enums to holders through their int values, so both constructors leave
        // the same state.
        this(delegate, adapter, ipcCallback, new SignatureButtonLabelHolder(labelForSignatureButton.getValue()), new VdaHelpTextHolder(vdaHelpText.getValue()));
    }

    public VdaClient(
            VdaClientDelegate delegate,
            ContextAdapter adapter,
            VdaClientIpcCallback ipcCallback,
            SignatureButtonLabelHolder labelForSignatureButton,
            VdaHelpTextHolder vdaHelpText
    ) {
        this.delegate = delegate;
        this.signatureButtonLabelHolder = labelForSignatureButton;
        this.helpTextHolder = vdaHelpText;
        this.ipcCallback = ipcCallback;

        this.adapter = adapter;
    }

    /**
     * Values become strings: nested arrays and objects are first turned into List and Map and then
     * stored via toString, so {"a":[1,2]} yields "a" -> "[1, 2]", not JSON text, and a JSON null
     * becomes the string "null".
     */
    public static Map<String, String> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();

        Iterator<String> keysIterator = jsonObject.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            map.put(key, value.toString());
        }

        return map;
    }

    /**
     * Recursive partner of jsonObjectToMap; elements keep their own types, except that nested
     * objects become string-valued maps.
     */
    public static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    public final void handleCall(JSONObject jsonData, JSONObject jsonPayload) throws JSONException {
        logger.debug("handleCall: " + jsonData.toString());

        // params must hold url, method and includeTransactionID; a missing one throws
        // JSONException, which handleContainer reports through delegate.error.
        JSONObject params = jsonPayload.getJSONObject("params");

        String url = params.getString("url");
        String method = params.getString("method");
        boolean includeTransactionId = params.getBoolean("includeTransactionID");

        Map<String, String> requestData = new HashMap<>();
        // Only the first element of reqParams is used; an empty or absent array leaves requestData
        // empty.
        if(params.has("reqParams")) {
            JSONArray requestParams = params.getJSONArray("reqParams");
            if (requestParams.length() > 0) {
                requestData.putAll(jsonObjectToMap(requestParams.getJSONObject(0)));
            }
        }

        // Put after reqParams, so it overwrites any slTransactionID key that came from there.
        if (includeTransactionId) {
            requestData.put("slTransactionID", jsonData.getString("transactionID"));
        }

        delegate.success(url, method, requestData);
    }

    public final void handleContainer(JSONObject jsonData) {
        try {
            logger.debug("handleContainer: " + jsonData.toString());

            JSONObject jsonPayload = parsePayload(jsonData);

            // A missing name throws JSONException and, like an unknown name, is reported through
            // the catch below instead of reaching the caller.
            String name = jsonPayload.getString("name");

            switch (name) {
                case "call":
                    handleCall(jsonData, jsonPayload);
                    break;
                case "createCAdES":
                    logger.debug("handleSignature: " + jsonData.toString());
                    // The delegate receives the whole container and the decoded payload; no fields
                    // are read here.
                    delegate.success(jsonData, jsonPayload);
                    break;
                case "redirect":
                    handleRedirect(jsonData, jsonPayload);
                    break;
                case "error":
                    handleError(jsonPayload);
                    break;
                default:
                    logger.error("handleContainer: Can't handle " + jsonData);
                    throw new UnsupportedOperationException(name);
            }
        } catch (Exception e) {
            logger.error("handleContainer: error", e);
            delegate.error(at.prilara.common.exception.general.SignatureException.build(e, adapter));
        }
    }

    /**
     * payload wins when both keys exist. A signedPayload must split on dots into exactly three
     * parts, and only the middle part is Base64URL-decoded as UTF-8 JSON. Because split drops
     * trailing empty strings, "a.b." gives two parts and a ParseException.
     */
    public final JSONObject parsePayload(JSONObject jsonData) throws JSONException, ParseException {
        // get payload directly if present
        if (jsonData.has("payload")) {
            return jsonData.getJSONObject("payload");
        }

        // otherwise take the middle part of the signed payload
        if (!jsonData.has("signedPayload")) {
            throw new JSONException("No payload");
        }

        String[] parts = jsonData.getString("signedPayload").split("\\.");
        if (parts.length != 3) {
            throw new ParseException("Unexpected number of Base64URL parts, must be three", 0);
        }

        String payloadStr = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        return new JSONObject(payloadStr);
    }

    public final void handleError(JSONObject jsonPayload) throws JSONException {
        final JSONObject result = jsonPayload.getJSONObject("result");
        // A JSON null errorMessage falls back instead of becoming text, and a missing code
        // defaults to 1000, so an empty result gives "1000: [unknown]".
        final String errorMessage = OrgJsonFix.optString(result,"errorMessage", "[unknown]");
        final int errorCode = result.optInt("errorCode", 1000);

        logger.error(String.format("handleError: %d, %s", errorCode, errorMessage));
        delegate.error(new UnexpectedErrorException(String.format(Locale.ENGLISH, "%d: %s", errorCode, errorMessage)));
    }

    public final void handleRedirect(JSONObject jsonData, JSONObject jsonPayload) throws JSONException, at.prilara.common.exception.detail.UnexpectedErrorException {
        logger.debug("handleRedirect: " + jsonData);

        JSONObject params = jsonPayload.getJSONObject("params");

        String url = params.getString("url");
        JSONObject command = params.getJSONObject("command");

        boolean isIPCRedirect = params.getBoolean("IPCRedirect");

        // The copy gets the redirect's command as its payload, which parsePayload reads in
        // preference to signedPayload; the caller's jsonData is left unchanged.
        JSONObject newJsonData = new JSONObject(jsonData.toString()); // deep clone
        newJsonData.put("payload", command);

        VdaComponentSelector selector = VdaComponentSelector.getInstance();
        // Adapters are tried in the order getAll returns them, and only the first that accepts url
        // with the IPCRedirect flag is called; if none accepts, the UnexpectedErrorException below
        // reaches the delegate through handleContainer.
        for (VdaComponentAdapter adapter : selector.getAll()) {
            if (adapter.acceptRedirect(url, isIPCRedirect)) {
                adapter.callVdaComponent(this, ipcCallback, url, newJsonData, signatureButtonLabelHolder, helpTextHolder);
                return;
            }
        }

        logger.error("handleRedirect: Can't handle " + jsonPayload);
        throw new UnexpectedErrorException("Unknown URL in redirect");
    }

    @Override
    public void resume(String result) {
        logger.debug("resume: " + result);

        // Only a malformed result string is caught here; handleContainer reports its own failures.
        try {
            handleContainer(new JSONObject(result));
        } catch (JSONException e) {
            logger.error("resume: error", e);
            delegate.error(at.prilara.common.exception.general.SignatureException.build(e, adapter));
        }
    }

    @Override
    public void start(JSONObject container) {
        logger.debug("start: " + container);

        // Exceptions from handling are reported through delegate.error instead of being thrown to
        // the caller.
        handleContainer(container);
    }

    @Override
    public void error(Throwable e) {
        logger.debug("error: " + e);
        // Errors passed in are wrapped with SignatureException.build, like the failures caught in
        // handleContainer.
        delegate.error(at.prilara.common.exception.general.SignatureException.build(e, adapter));
    }
}
