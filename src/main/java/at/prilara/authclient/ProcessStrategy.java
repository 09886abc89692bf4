package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The protocol steps of one login flow that AuthClient drives: it asks the strategy about each
 * response and redirect, and the strategy continues the flow through the Callback.
 */
public interface ProcessStrategy {
    /** Continues the flow with a follow-up request on the same client and cookies. */
    interface Callback {
        void resume(String url, String method, Map<String, String> params);

        void resume(String url, String method, Map<String, String> params, ArrayList<Header> headers);

        void resumeIgnoringErrors(String url, String method, Map<String, String> params);

        void setCookie(HttpUrl url, Cookie cookie);
    }

    /** Receives the client builder once the strategy has prepared it. */
    @FunctionalInterface
    interface BuilderCallback {
        void continueWithBuilder(OkHttpClient.Builder builder);
    }

    void fillCookieJar(SimpleCookieJar cookieJar);

    void buildHttpClient(OkHttpClient.Builder builder, BuilderCallback callback, Error errorFn);

    Map<String, String> getExtraErrorParams();

    Collection<Header> getRequestHeaders();

    void recordRequest(Uri uri);

    void recordResponse(Headers headers);

    boolean handleResponse(HttpUrl requestUrl, String contentType, String body, Headers headers,
                           int statusCode, Callback callback, Error errorFn) throws Exception;

    boolean isResponseForSuccess(HttpUrl requestUrl, String contentType, String body, Headers headers,
                                 int statusCode, Callback callback, Error errorFn) throws Exception;

    boolean handleRedirect(Uri redirectedUrl, Headers headers, Callback callback, Error errorFn);

    boolean isRedirectForSuccess(Uri redirectedUrl) throws IOException;
}
