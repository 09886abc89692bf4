/*
 * Delivers the result of an OpenID flow to a JSON success callback or to an error callback.
 * successWithCookie first stores the cookie for the URL through oegvatDelegate, then sends the
 * result on a new thread. success either opens the URL in a browser, with no package restriction,
 * or sends the result on the calling thread. error only converts the throwable and reports it,
 * without any redirect.
 */
package at.prilara.oegvat.openid;

import android.content.Intent;
import android.net.Uri;

import at.prilara.authclient.Delegate;
import at.prilara.authclient.LogHelper;
import at.prilara.common.ContextAdapter;
import at.prilara.common.JsonObjectSuccess;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.common.exception.internal.InternalException;
import at.prilara.oegvat.OegvatDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdToCordovaDelegate implements Delegate {
    public final static Logger logger = LoggerFactory.getLogger(OpenIdToCordovaDelegate.class);

    public final OegvatDelegate oegvatDelegate;
    /**
     * Adds the URL to the success JSON on both success paths.
     */
    public final boolean includeUrl;
    /**
     * Applies only to success; successWithCookie always sends a JSON result.
     */
    public final boolean openInBrowser;
    public final ContextAdapter context;
    public final at.prilara.common.Error errorCallback;
    public final JsonObjectSuccess successCallback;

    public OpenIdToCordovaDelegate(OegvatDelegate oegvatDelegate, boolean includeUrl, boolean openInBrowser,
                                   ContextAdapter context,
                                   at.prilara.common.Error errorCallback,
                                   JsonObjectSuccess successCallback) {
        this.oegvatDelegate = oegvatDelegate;
        this.includeUrl = includeUrl;
        this.openInBrowser = openInBrowser;
        this.context = context;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public void successWithCookie(String url, String cookie) {
        logger.debug(String.format("successWithCookie: %s", url));
        // The cookie is stored before the result thread starts.
        oegvatDelegate.setCookie(url, cookie);
        try {
            JSONObject json = (new JSONObject()).put("success", true);
            if (includeUrl) {
                json.put("url", url);
            }

            // successCallback then runs off the calling thread; the JSON is complete before the
            // thread starts.
            new Thread(() -> sendSuccessResult(json)).start();
        } catch (JSONException jsonException) {
            logger.error("successWithCookie", jsonException);
            // This path wraps the JSONException in InternalException, while success passes it on
            // unwrapped.
            errorCallback.error(new InternalException(jsonException));
        }
    }

    private void sendSuccessResult(JSONObject json) {
        successCallback.success(json);
    }

    private void launchIntent(Intent intent) {
        oegvatDelegate.startActivityNoResult(intent);
    }

    @Override
    public void error(Throwable throwable, Map<String, String> parameters) {
        // The parameters map is not used; the error goes only to errorCallback.
        AuthenticationException authenticationException = AuthenticationException.build(throwable, context);
        logger.error("error", authenticationException);
        errorCallback.error(authenticationException);
    }

    @Override
    public void success(String url) {
        LogHelper.logConcatenated("success: ", url, logger);
        if (openInBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // No result is sent to successCallback when the URL is opened.
            new Thread(() -> launchIntent(intent)).start();
            return;
        }
        // Without openInBrowser, success always sends a result; the url is added only with includeUrl.
        try {
            JSONObject json = new JSONObject().put("success", true);
            if (includeUrl) {
                json.put("url", url);
            }
            successCallback.success(json);
        } catch (JSONException e) {
            errorCallback.error(e);
        }
    }

}
