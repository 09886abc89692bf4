/*
 * Binds an AuthClient to the OkHttpClient of the current exchange, so that a strategy can send its
 * next request on the same client and cookie jar. The resume variants differ only in the extra
 * headers they pass and in whether resumeAuth ignores errors. setCookie puts the cookie straight
 * into the AuthClient's jar.
 */
package at.prilara.authclient;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** Simplifying callback implementation */
public class ClientCallback implements ProcessStrategy.Callback {
    public final AuthClient client;
    public final OkHttpClient httpClient;

    public ClientCallback(AuthClient client, OkHttpClient httpClient) {
        this.client = client;
        this.httpClient = httpClient;
    }

    @Override
    public void resume(String url, String method, Map<String, String> params) {
        AuthClient.resumeAuth(client, httpClient, url, method, params, new ArrayList<>(), false);
    }

    @Override
    public void resume(String url, String method, Map<String, String> params, ArrayList<Header> headers) {
        AuthClient.resumeAuth(client, httpClient, url, method, params, headers, false);
    }

    @Override
    public void resumeIgnoringErrors(String url, String method, Map<String, String> params) {
        // Failures of this request are only logged and never reach the delegate.
        AuthClient.resumeAuth(client, httpClient, url, method, params, new ArrayList<>(), true);
    }

    @Override
    public void setCookie(HttpUrl url, Cookie cookie) {
        client.cookieJar.addCookie(cookie);
    }
}
