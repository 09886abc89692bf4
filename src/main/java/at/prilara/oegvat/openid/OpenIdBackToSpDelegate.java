/*
 * Returns the result of an OpenID flow to the calling service provider. On error it builds a
 * redirect to the request's redirect_uri with error "invalid_request", an error description and
 * the state. It opens that redirect as a VIEW intent, restricted to targetPackage when one is set,
 * and then finishes the activity. On success it either opens the URL in a browser on a new thread
 * or passes a JSON result to successCallback, which holds the URL only when includeUrl is set.
 */
package at.prilara.oegvat.openid;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.Delegate;
import at.prilara.authclient.LogHelper;
import at.prilara.common.ContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.oegvat.OegvatDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdBackToSpDelegate implements Delegate {
    public final static Logger logger = LoggerFactory.getLogger(OpenIdBackToSpDelegate.class);

    public final OegvatDelegate oegvatDelegate;
    /**
     * Affects only the JSON result; it is ignored when openInBrowser is set.
     */
    public final boolean includeUrl;
    public final boolean openInBrowser;
    public final ContextAdapter context;
    public final at.prilara.common.Error errorCallback;
    public final JsonObjectSuccess successCallback;
    /**
     * Null leaves the VIEW intents free for any app to handle.
     */
    public final String targetPackage;

    public OpenIdBackToSpDelegate(OegvatDelegate oegvatDelegate, boolean includeUrl, boolean openInBrowser,
                                  String targetPackage,
                                  ContextAdapter context,
                                  at.prilara.common.Error errorCallback,
                                  JsonObjectSuccess successCallback) {
        this.oegvatDelegate = oegvatDelegate;
        this.includeUrl = includeUrl;
        this.openInBrowser = openInBrowser;
        this.targetPackage = targetPackage;
        this.context = context;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    private void launchIntent(Intent intent) {
        oegvatDelegate.startActivityNoResult(intent);
    }

    @Override
    public void error(Throwable throwable, Map<String, String> parameters) {
        logger.error("error", throwable);
        // Without a redirect_uri there is nowhere to send the error, so it goes to errorCallback
        // and the activity is not finished.
        final String redirectUri = parameters.get("redirect_uri");
        if (redirectUri == null) {
            logger.warn("error: got no redirect_uri, aborting");
            errorCallback.error(new UnexpectedErrorException("No redirect_uri"));
            return;
        }
        final String state = parameters.get("state");
        // Converts any throwable into an AuthenticationException, whose class, cause and message
        // make up the description.
        AuthenticationException exception = AuthenticationException.build(throwable, context);
        // Produces text such as "SomeException (IOException): message", with "null" in the
        // parentheses when there is no cause.
        String description = String.format("%s (%s): %s",
                exception.getClass().getSimpleName(),
                exception.getCause() != null ? exception.getCause().getClass().getSimpleName() : "null",
                exception.getMessage());
        Uri uri = Uri.parse(redirectUri).buildUpon()
                .appendQueryParameter("error", "invalid_request")
                .appendQueryParameter("error_description", description)
                .appendQueryParameter("state", state)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
        }
        // The redirect is started before the activity finishes, so the error reaches the service
        // provider before this screen closes.
        oegvatDelegate.startActivityNoResult(intent);
        oegvatDelegate.finishActivity();
    }

    @Override
    public void success(String url) {
        LogHelper.logConcatenated("success ", url, logger);
        // openInBrowser takes precedence: neither callback is called on this path.
        if (openInBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (targetPackage != null) {
                intent.setPackage(targetPackage);
            }
            new Thread(() -> launchIntent(intent)).start();
            return;
        }
        // With includeUrl the callback receives a single result with the url instead of the plain
        // result below.
        if (includeUrl) {
            try {
                // Result shape is {"success":true,"url":...}; a JSONException goes to
                // errorCallback as is.
                successCallback.success(new JSONObject().put("success", true).put("url", url));
            } catch (JSONException e) {
                errorCallback.error(e);
            }
            return;
        }
        try {
            successCallback.success(new JSONObject().put("success", true));
        } catch (JSONException e) {
            errorCallback.error(e);
        }
    }
}
