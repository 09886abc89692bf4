/*
 * Reports an artifact result to the success callback on a new thread. Unless the URL is part of
 * that result, it also opens the URL in a system browser with the configured query parameters
 * appended. A cookie result is first stored through the delegate and then reported the same way.
 * POST results are never taken.
 */
package at.prilara.common.saml;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.LogHelper;
import at.prilara.common.Delegate;
import at.prilara.common.Error;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.internal.InternalException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes the SAML process for a Cordova plugin: the result (url, cookie) is passed back to the plugin,
 * or the artifact URL is opened in a system browser.
 */
public class SamlToCordovaCompletion implements SamlCompletionStrategy {
    public static final Logger logger = LoggerFactory.getLogger(SamlToCordovaCompletion.class);

    public final boolean enabled;
    public final boolean includeUrl;
    public final Map<String, String> queryParams;
    public final Error errorHandler;
    public final Delegate delegate;
    public final JsonObjectSuccess successCallback;

    public SamlToCordovaCompletion(Delegate delegate, boolean enabled, boolean includeUrl,
                                   Map<String, String> queryParams, JsonObjectSuccess successCallback,
                                   Error errorHandler) {
        this.delegate = delegate;
        this.enabled = enabled;
        this.includeUrl = includeUrl;
        this.queryParams = queryParams;
        this.errorHandler = errorHandler;
        this.successCallback = successCallback;
    }

    private void notifyArtifactSuccess(JSONObject json) {
        successCallback.success(json);
    }

    private void launchIntent(Intent intent) {
        delegate.startActivityNoResult(intent);
    }

    private void notifyCookieSuccess(JSONObject json) {
        successCallback.success(json);
    }

    @Override
    public boolean completeArtifact(String url, String samlArtifact, String relayState) {
        // When disabled, false leaves the artifact to the caller; completeCookie has no such
        // check.
        if (!enabled) {
            return false;
        }
        LogHelper.logConcatenated("completeArtifact: ", url, logger);
        try {
            JSONObject json = new JSONObject().put("success", true);
            // Without includeUrl the JSON holds only success set to true.
            if (includeUrl)
                json.put("url", url);
            new Thread(() -> notifyArtifactSuccess(json)).start();
            // Returning here skips the browser. With includeUrl false, or when building the JSON
            // threw, the code falls through and the artifact URL is opened as well.
            if (includeUrl)
                return true;
        } catch (JSONException e) {
            logger.error("completeArtifact", e);
            errorHandler.error(new InternalException(e));
        }

        // Client will open using a system browser (if no url is returned).
        final Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        // Each configured pair is appended after any query already in the URL; for example a URL
        // with query a=1 and queryParams {lang=de} ends in ?a=1&lang=de.
        for (Map.Entry<String, String> entry : queryParams.entrySet())
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());

        final Uri uri = uriBuilder.build();

        logger.debug("completeArtifact: " + "Opening in system browser: " + uri);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        new Thread(() -> launchIntent(intent)).start();

        return true;
    }

    @Override
    public void completeCookie(String url, String cookie) {
        logger.debug("completeCookie: " + url);
        // The cookie is handed to the delegate synchronously, before the success notification is
        // scheduled on its thread.
        delegate.setCookie(url, cookie);

        try {
            final JSONObject json = new JSONObject().put("success", true);
            if (includeUrl)
                json.put("url", url);
            new Thread(() -> notifyCookieSuccess(json)).start();
        } catch (JSONException e) {
            logger.error("completeCookie", e);
            errorHandler.error(new InternalException(e));
        }
    }

    @Override
    public boolean completePost(String url, String samlResponse, String relayState) {
        // POST binding is not handled here
        return false;
    }
}
