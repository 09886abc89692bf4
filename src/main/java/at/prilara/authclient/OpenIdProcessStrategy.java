/*
 * Base strategy for OpenID logins. It takes the redirect_uri and state from the query parameters
 * of requests and redirects. It detects completion when a redirect reaches that redirect_uri.
 * Subclasses must handle responses. The codeReceived flag carries state across calls: once it is
 * set, later redirects and responses count as success. Error reports carry the recorded
 * redirect_uri and state.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implement custom processing strategy for OpenID */
public abstract class OpenIdProcessStrategy implements ProcessStrategy {

    public static final Logger LOGGER = LoggerFactory.getLogger(OpenIdProcessStrategy.class);

    /**
     * Chooses whether the first arrival at redirect_uri with a code is success right away (true),
     * or only after that redirect has been followed (false).
     */
    public final boolean codeFlow;
    public String redirectUri;
    public String state;
    /**
     * Set on the first redirect that reaches redirect_uri, and never cleared.
     */
    public boolean codeReceived = false;

    public OpenIdProcessStrategy(boolean authorizationCodeFlow) {
        this.codeFlow = authorizationCodeFlow;
    }

    @Override
    public void buildHttpClient(OkHttpClient.Builder b, BuilderCallback callback, Error errorFn) {
        callback.continueWithBuilder(b);
    }

    @Override
    public Map<String, String> getExtraErrorParams() {
        HashMap<String, String> params = new HashMap<>();
        if (redirectUri != null) {
            params.put("redirect_uri", redirectUri);
        }
        if (state != null) {
            params.put("state", state);
        }
        return params;
    }

    @Override
    public abstract boolean handleResponse(HttpUrl requestUrl,
                                  String contentType,
                                  String body,
                                  Headers headers,
                                  int statusCode,
                                  Callback callback,
                                  Error errorFn);

    @Override
    public void recordResponse(Headers headers) {

    }

    @Override
    public boolean handleRedirect(Uri redirectedUrl,
                                  Headers headers,
                                  Callback callback,
                                  Error errorFn) {
        recordRedirectUriState(redirectedUrl);
        // Always returns false after recording, so AuthClient moves on to isRedirectForSuccess.
        return false;
    }

    @Override
    public boolean isRedirectForSuccess(Uri redirectedUrl) throws IOException {
        // This is a prefix match, so a redirect_uri that carries extra query parameters still
        // matches.
        if (redirectUri != null && redirectedUrl.toString().startsWith(redirectUri)) {
            // A second arrival at redirect_uri is success right away.
            if (codeReceived) {
                return true;
            }
            codeReceived = true;
            // A missing code means the provider returned an error. Its error and error_description
            // become the message, and absent values show as "null".
            if (redirectedUrl.getQueryParameter("code") == null) {
                String error = redirectedUrl.getQueryParameter("error");
                String errorDescription = redirectedUrl.getQueryParameter("error_description");
                throw new IOException(String.format("%s: %s", error, errorDescription));
            }
            // When this is false, AuthClient follows the redirect, and the next response succeeds
            // through isResponseForSuccess because codeReceived is now true.
            return codeFlow;
        }
        return codeReceived;
    }

    @Override
    public boolean isResponseForSuccess(HttpUrl requestUrl,
                                        String contentType,
                                        String body,
                                        Headers headers,
                                        int statusCode,
                                        Callback callback,
                                        Error errorFn) throws Exception {
        return codeReceived;
    }

    /**
     * Keeps only the first redirect_uri and state seen; later values are ignored.
     */
    public void recordRedirectUriState(Uri uri) {
        String ru = uri.getQueryParameter("redirect_uri");
        if (ru != null && redirectUri == null) {
            LOGGER.debug("recordRedirectUri: " + ru);
            redirectUri = ru;
        }

        String st = uri.getQueryParameter("state");
        if (st != null && state == null) {
            LOGGER.debug("recordState: " + st);
            state = st;
        }
    }

    @Override
    public void recordRequest(Uri uri) {
        recordRedirectUriState(uri);
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {

    }

}
