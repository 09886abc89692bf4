/*
 * Base strategy for SAML logins, driven by response content. A Location plus Set-Cookie after a
 * post counts as completion. An HTML page's first form is either posted on as a SAMLResponse
 * assertion or submitted as an x509 passthrough form. A JSON body provides a LoginURL to fetch.
 * Redirects carrying SAMLart hand the artifact to the completion strategy. Follow-up requests run
 * on new threads through the callback. Each request gets the SL2ClientType and X-MOA-VDA headers
 * from getRequestHeaders.
 */
package at.prilara.authclient;

import android.net.Uri;

import at.prilara.common.Error;
import at.prilara.common.OrgJsonFix;
import at.prilara.common.VdaHeader;
import at.prilara.utils.SimpleCookieJar;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Custom processing strategy for SAML */
public abstract class SamlProcessStrategy implements ProcessStrategy {

    public static final Logger LOGGER = LoggerFactory.getLogger(SamlProcessStrategy.class);

    public final SamlCompletionStrategy completionStrategy;
    /**
     * Sent as the X-MOA-VDA header and read again on every request, so a change takes effect on
     * the next request.
     */
    public VdaHeader vdaHeader = VdaHeader.NO_AUTH;
    /**
     * Cookie-based completion in handleResponse and handleRedirect requires this flag. It is set
     * once an assertion or artifact has been passed on, and cleared at the start of each
     * isRedirectForSuccess.
     */
    public boolean postSent = false;

    public SamlProcessStrategy(SamlCompletionStrategy completionStrategy) {
        this.completionStrategy = completionStrategy;
    }

    @Override
    public void buildHttpClient(OkHttpClient.Builder b, BuilderCallback callback, Error errorFn) {
        callback.continueWithBuilder(b);
    }

    @Override
    public Map<String, String> getExtraErrorParams() {
        return new HashMap<>();
    }

    @Override
    public boolean handleResponse(HttpUrl requestUrl,
                                  String contentType,
                                  String body,
                                  Headers headers,
                                  int statusCode,
                                  Callback callback,
                                  Error errorFn) throws Exception {
        String location = headers.get("Location");
        String cookie = headers.get("Set-Cookie");

        // All three conditions must hold; a cookie before any post does not complete the flow.
        if (location != null && cookie != null && postSent) {
            LOGGER.debug("handleResponse: Success with cookie");
            completionStrategy.completeCookie(requestUrl.toString(), cookie);
            return true;
        } else if (contentType != null && contentType.contains("html")) {
            Document doc = Jsoup.parse(body);

            Element form = doc.getElementsByTag("form").first();
            if (form == null) {
                throw new IOException("No form found in HTML");
            }

            String action = form.attr("action");
            HttpUrl postUrl;

            // An action starting with "/" is resolved against the request URL. If that fails, or
            // the action is not a path, it is parsed as an absolute URL, and an unparsable one
            // leads to the IOException below.
            if (action.startsWith("/")) {
                HttpUrl.Builder s = requestUrl.newBuilder(action);
                if (s != null) {
                    postUrl = s.build();
                } else {
                    postUrl = HttpUrl.parse(action);
                }
            } else {
                postUrl = HttpUrl.parse(action);
            }

            if (postUrl == null) {
                throw new IOException("No valid action target found in form");
            }
            LOGGER.debug("handleHtmlResponse: postUrl set to " + postUrl.toString());

            Element button = form.getElementsByAttributeValue("type", "submit").first();
            Element conv = form.getElementsByAttributeValue("name", "conversation").first();
            Element x509pass = form.getElementsByAttributeValue("name", "x509passthrough").first();

            Element saml = form.getElementsByAttributeValue("name", "SAMLResponse").first();
            Element relay = form.getElementsByAttributeValue("name", "RelayState").first();
            // A SAMLResponse field takes precedence; the x509 form needs both the passthrough
            // field and a submit button.
            if (saml != null) {
                return handlePostAssertion(postUrl.toString(), saml, relay, callback);
            } else if (x509pass != null && button != null) {
                return handleHtmlFormX509(postUrl.toString(), button, conv, callback);
            } else {
                LOGGER.error("handleHtmlResponse: Unknown form found");
                throw new IOException("Unknown form found");
            }
        } else if (contentType != null && contentType.contains("json")) {
            return handleJsonResponse(body, callback);
        }

        // Returning false sends AuthClient to isResponseForSuccess, which is always false here.
        // Unclaimed responses therefore end in "No valid response".
        return false;
    }

    @Override
    public void recordResponse(Headers headers) {

    }

    @Override
    public void recordRequest(Uri url) {

    }

    @Override
    public boolean handleRedirect(Uri redirectedUrl,
                                  Headers headers,
                                  Callback callback,
                                  Error errorFn) {
        String cookie = headers.get("Set-Cookie");
        if (redirectedUrl != null && cookie != null && postSent) {
            LOGGER.debug("handleResponse: Success with cookie");
            completionStrategy.completeCookie(redirectedUrl.toString(), cookie);
            return true;
        }

        return false;
    }

    /**
     * postSent is cleared first, so it stays set only when this redirect carries an artifact.
     * AuthClient calls handleRedirect before this, so that call still saw the earlier value. If
     * completeArtifact returns false, the redirect is followed with postSent set.
     */
    @Override
    public boolean isRedirectForSuccess(Uri redirectedUrl) {
        postSent = false;
        String art = redirectedUrl.getQueryParameter("SAMLart");
        if (art != null) {
            String relay = redirectedUrl.getQueryParameter("RelayState");
            postSent = true;
            return completionStrategy.completeArtifact(redirectedUrl.toString(), art, relay);
        }
        return false;
    }

    @Override
    public boolean isResponseForSuccess(HttpUrl requestUrl,
                                        String contentType,
                                        String body,
                                        Headers headers,
                                        int statusCode,
                                        Callback callback,
                                        Error errorFn) throws Exception {
        return false;
    }

    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {

    }

    public final boolean handlePostAssertion(String url,
                                        Element saml,
                                        Element relay,
                                        Callback callback) {
        LOGGER.debug("handlePostAssertion");
        String samlResponse = saml.val();
        // A missing RelayState field is sent as an empty value.
        String relayState = relay != null ? relay.val() : "";

        // The completion strategy may take the assertion itself; then nothing is posted here and
        // postSent stays as it was.
        if (completionStrategy.completePost(url, samlResponse, relayState)) {
            return true;
        }

        postSent = true;
        Map<String, String> params = new HashMap<>();
        params.put("SAMLResponse", samlResponse);
        params.put("RelayState", relayState);
        // The post runs on its own thread, so this call returns true at once and the current
        // AuthClient call ends.
        new Thread(()->{
            callback.resume(url, "post", params);
        }).start();
        return true;
    }

    public final boolean handleHtmlFormX509(String url, Element button, Element conv, Callback callback) {
        LOGGER.debug("handleHtmlFormX509");
        Map<String, String> params = new HashMap<>();
        // The submit button's name/value pair is posted, as a browser would send it. The
        // conversation field is added when it is present.
        params.put(button.attr("name"), button.attr("value"));
        if (conv != null) {
            params.put(conv.attr("name"), conv.attr("value"));
        }
        new Thread(()->{callback.resume(url, "post", params);}).start();
        return true;
    }

    public final boolean handleJsonResponse(String body, Callback callback) throws JSONException {
        LOGGER.debug("handleJsonResponse");
        // A malformed body throws JSONException, which AuthClient passes to error.
        JSONObject obj = new JSONObject(new JSONTokener(body));
        String url = OrgJsonFix.optString(obj, "LoginURL");

        LOGGER.debug("handleJsonResponse: found LoginURL: " + url);
        new Thread(()-> callback.resume(url, "get", new HashMap<>())).start();
        return true;
    }

    @Override
    public Collection<Header> getRequestHeaders() {
        // Builds a new list on each call, so the X-MOA-VDA value reflects the current vdaHeader.
        return Arrays.asList(
                new Header("SL2ClientType", "nativeApp"),
                new Header("X-MOA-VDA", vdaHeader.asString())
        );
    }
}
