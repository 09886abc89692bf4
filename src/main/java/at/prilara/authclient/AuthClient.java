/*
 * Runs a login exchange over OkHttp and lets a ProcessStrategy decide what each redirect or
 * response means. startAuth builds a client with automatic redirects turned off, the shared cookie
 * jar and a header interceptor, and hands the builder to the strategy. performRequest runs each
 * request synchronously. handleResponse then does one of three things: it follows a Location
 * header through handleRedirect, which may call performRequest again; it throws an
 * HttpStatusException; or it passes the body to the strategy. Strategies send follow-up requests
 * through a ClientCallback that calls resumeAuth. The Delegate receives the final success,
 * successWithCookie or error.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.internal.HttpStatusException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(AuthClient.class);
    public final ProcessStrategy processStrategy;
    public final HttpClientBuilder clientBuilder;
    public final SimpleCookieJar cookieJar;
    public final Delegate delegate;
    /**
     * Counts consecutive redirects across the recursive handleRedirect and performRequest calls.
     * It is reset to 0 only when a non-redirect response is accepted for body handling, so it is
     * not reset when an error is thrown.
     */
    public int redirectCount = 0;

    public AuthClient(Delegate callback, ProcessStrategy processStrategy, HttpClientBuilder httpClientBuilder) {
        this.delegate = callback;
        this.processStrategy = processStrategy;
        this.clientBuilder = httpClientBuilder;
        cookieJar = new SimpleCookieJar();
        // Lets the strategy fill the jar before any client is built, so those cookies go out with
        // the first request.
        this.processStrategy.fillCookieJar(cookieJar);
    }

    /**
     * Builds and runs a follow-up request on the given client. It catches every Throwable, so
     * nothing reaches the calling thread. With ignoreErrors the failure is only logged at debug
     * level. Otherwise it goes through error() to the delegate.
     */
    public static void resumeAuth(AuthClient instance, OkHttpClient client, String url, String method, Map<String, String> params, ArrayList<Header> header, boolean ignoreErrors) {
        LOGGER.debug("resumeAuth: Start " + url + ", params " + params.keySet());
        try {
            Request req = instance.buildRequest(url, method, params, header);
            instance.performRequest(client, req, Uri.parse(url), ignoreErrors);
        } catch (Throwable t) {
            if (ignoreErrors) {
                LOGGER.debug("resumeAuth: Ignoring Error", t);
            } else {
                LOGGER.error("resumeAuth: Error", t);
                instance.error(t);
            }
        }
    }

    /**
     * Turns an HttpStatusException with code 403 or 500 to 599 into a CertificateException that
     * wraps the original. For example, a 502 reaches the delegate as a CertificateException, while
     * a 404 passes through unchanged. The strategy's extra parameters are attached either way.
     */
    public void error(Throwable t) {
        LOGGER.error("error: {}", t.getClass());
        Map<String, String> params = processStrategy.getExtraErrorParams();
        Throwable certEx = t;
        if (certEx instanceof HttpStatusException) {
            int httpCode = ((HttpStatusException)certEx).getCode();
            if (httpCode == 403 || (httpCode >= 500 && httpCode <= 599)){
                certEx = new CertificateException(t);
            }
        }
        delegate.error(certEx, params);
    }

    /**
     * Start a new Authentication Session
     *
     * @param url URL of Service Provider
     */
    public void startAuth(String url) {
        LOGGER.debug("startAuth: Start " + url);
        // The first request is a plain GET with no parameters. The strategy's buildHttpClient may
        // change the builder, for example by adding client TLS, before it calls startRequest
        // through the callback. If building fails, the strategy reports it through error.
        OkHttpClient.Builder b = createClientBuilder();
        Request req = new Request.Builder().url(url).build();
        ProcessStrategy.BuilderCallback callback = (OkHttpClient.Builder _b)->startRequest(req, url, _b);
        processStrategy.buildHttpClient(b, callback, this::error);
    }

    /**
     * Builds the client from the builder the strategy returned and sends the first request. Any
     * failure goes to error() instead of propagating.
     */
    private void startRequest(Request req, String url, OkHttpClient.Builder b) {
        try {
            performRequest(b.build(), req, Uri.parse(url), false);
        } catch (Throwable t) {
            error(t);
        }
    }

    /**
     * Only the exact lowercase strings "get" and "post" are accepted; "GET" ends in the
     * IOException below. For GET, params become encoded query parameters. For POST, they become a
     * form-encoded body. addHeader keeps duplicate names, but the interceptor later replaces any
     * header the strategy also supplies.
     */
    public final Request buildRequest(
            String url,
            String requestMethod,
            Map<String, String> params,
            ArrayList<Header> requestHeaders) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);

        if (httpUrl == null) {
            throw new IOException("Invalid url");
        }

        if ("get".equals(requestMethod)) {
            LOGGER.debug("buildGetRequest: For " + httpUrl.toString());
            HttpUrl.Builder b = httpUrl.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }

            String finalUrl = b.build().toString();
            Request.Builder rb = new Request.Builder().url(finalUrl);
            for (Header header : requestHeaders) {
                rb.addHeader(header.name, header.value);
            }
            return rb.build();
        } else if ("post".equals(requestMethod)) {
            LOGGER.debug("buildPostRequest: For " + httpUrl.toString());
            FormBody.Builder b = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.add(e.getKey(), e.getValue());
            }
            FormBody form = b.build();

            Request.Builder builder = new Request.Builder().url(httpUrl);
            for (Header header : requestHeaders) {
                builder.addHeader(header.name, header.value);
            }
            return builder.post(form).build();
        }

        LOGGER.error("buildRequest: Method not supported: " + requestMethod);
        throw new IOException("Unsupported method " + requestMethod);
    }

    public final void performRequest(final OkHttpClient client, final Request request, final Uri uri, final boolean ignoreErrors) throws Exception {
        LOGGER.debug("performRequest: " + request);
        // The strategy sees each URI before the call, which lets it pick up query parameters such
        // as state.
        processStrategy.recordRequest(uri);
        Call call = client.newCall(request);
        // execute() blocks the calling thread until the response headers arrive.
        Response response = call.execute();
        handleResponse(request.url(), response, uri, client, ignoreErrors);
    }

    public final void handleResponse(HttpUrl requestUrl, Response response, Uri uri, final OkHttpClient client, final boolean ignoreErrors) throws Exception {
        LOGGER.debug("handleResponse: " + uri.toString());
        // The checks below run in a fixed order. A redirect with a Location header comes first.
        // Any other non-2xx status is an error, except 503. Only then is the body read.
        processStrategy.recordResponse(response.headers());
        String location = response.header("Location");
        String contentType = response.header("Content-Type");
        Headers headers = response.headers();

        if (response.isRedirect() && location != null) {
            response.close();
            // The check compares the value before the increment. The first ten redirects pass with
            // values 0 to 9; the eleventh sees 10 and throws.
            if (redirectCount++ >= 10) {
                LOGGER.debug("handleResponse: Too many consecutive redirects");
                throw new IOException("Too many consecutive redirects");
            }
            handleRedirect(uri, headers, client, location, ignoreErrors);
        } else if (!response.isSuccessful() && response.code() != 503) {
            response.close();
            throw new HttpStatusException(response.code(), uri.toString());
        } else {
            redirectCount = 0;

            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("No valid response, empty body: " + response.code());
            }
            // string() reads the whole body into memory and closes it.
            String bodyStr = body.string();

            // A true result means the strategy has taken over, for example by starting a follow-up
            // request, so nothing more happens here. If neither check claims the response, the
            // flow ends with an IOException.
            if (processStrategy.handleResponse(requestUrl, contentType, bodyStr, headers, response.code(), new ClientCallback(this, client), this::error)) {

            } else if (processStrategy.isResponseForSuccess(requestUrl, contentType, bodyStr, headers, response.code(), new ClientCallback(this, client), this::error)) {
                // Headers.get returns a single value, the last Set-Cookie header, even when the
                // server sent several.
                String cookie = headers.get("Set-Cookie");
                if (cookie != null && cookie.length() > 0) {
                    delegate.successWithCookie(requestUrl.toString(), cookie);
                } else {
                    delegate.success(requestUrl.toString());
                }
            } else {
                LOGGER.error("handleResponse: Don't know what to do");
                throw new IOException("No valid response");
            }
        }
    }

    /**
     * Redirects are turned off so that each 3xx comes back to handleResponse, where the strategy
     * can inspect it and the redirect limit applies.
     */
    public final OkHttpClient.Builder createClientBuilder() {
        return clientBuilder.getBuilder()
                .followRedirects(false)
                .cookieJar(cookieJar)
                .addInterceptor(this::addRequestHeaders);
    }

    /**
     * header() replaces any existing value with the same name, so strategy headers win over those
     * set in buildRequest. Pairs with a null name or value are skipped.
     */
    private okhttp3.Response addRequestHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        for (Header header : processStrategy.getRequestHeaders()) {
            if (header.name != null && header.value != null) {
                requestBuilder.header(header.name, header.value);
            }
        }
        request = requestBuilder.build();
        return chain.proceed(request);
    }

    public final void handleRedirect(Uri uri,
                                Headers headers,
                                OkHttpClient client,
                                String location,
                                boolean ignoreErrors) throws Exception {
        Uri ru;
        // A Location starting with "/" is resolved against the current http(s) URI. For example,
        // "/login" keeps the current scheme and host and replaces the path. Other values, or a
        // base that cannot be resolved, are parsed as given.
        if (location.startsWith("/") && uri.toString().startsWith("http")) {
            HttpUrl s = HttpUrl.parse(uri.toString());
            if (s == null) {
                ru = Uri.parse(location);
            } else {
                HttpUrl.Builder b = s.newBuilder(location);
                if (b == null) {
                    ru = Uri.parse(location);
                } else {
                    HttpUrl httpUrl = b.build();
                    ru = Uri.parse(httpUrl.toString());
                }
            }
        } else {
            ru = Uri.parse(location);
        }
        LOGGER.debug("handleRedirect to " + ru);

        if (ru == null){
            throw new NullPointerException("RedirectedUrl");
        }

        at.prilara.common.Error errorFn = (Throwable t)->error(t);
        if (ignoreErrors) {
            // With ignoreErrors, errors the strategy reports during this redirect are dropped.
            errorFn = (Throwable t)->{};
        }
        // The strategy gets the first chance to handle the redirect, then the success check runs.
        // Otherwise the redirect is followed.
        if (processStrategy.handleRedirect(ru, headers, new ClientCallback(this, client), errorFn)) {

        } else if (processStrategy.isRedirectForSuccess(ru)) {
            String cookie = headers.get("Set-Cookie");
            if (cookie != null && cookie.length() > 0) {
                delegate.successWithCookie(ru.toString(), cookie);
            } else {
                delegate.success(ru.toString());
            }
        } else {
            // The redirect is always followed with a bodyless GET, whatever method led to it.
            Request loop = new Request.Builder().url(ru.toString()).build();
            performRequest(client, loop, ru, ignoreErrors);
        }
    }
}
