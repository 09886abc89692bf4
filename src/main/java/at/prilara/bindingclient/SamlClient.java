/*
 * Cashes in a login result described by a JSON message so that the given OkHttpClient ends up
 * holding the resulting session. Depending on the "type" field, it either stores a cookie directly
 * in the client's cookie jar, posts a SAMLResponse form, or fetches an artifact URL. All three
 * paths read the target from "url" through getUrlFromMessage. cashInAssertion is the entry point
 * and turns any failure into LoginException.
 */
package at.prilara.bindingclient;

import at.prilara.common.OrgJsonFix;
import at.prilara.common.exception.detail.LoginException;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlClient {

    public static final Logger logger = LoggerFactory.getLogger("Binding.SamlClient");

    public SamlClient() {
    }

    /**
     * Issues a GET only for its status; the body is not needed, so the response is closed at once,
     * and the status code is still readable afterwards.
     */
    public final void cashInArtifactAssertion(final OkHttpClient client, JSONObject message)
            throws JSONException, IOException {
        HttpUrl url = getUrlFromMessage(message);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        logger.debug("cashInArtifactAssertion: getting " + url);
        Response response = client.newCall(request).execute();
        response.close();

        // Both 2xx and redirect statuses count as success; for example a 302 passes, while a 404
        // throws "HTTP status 404".
        if (!response.isSuccessful() && !response.isRedirect()) {
            logger.error("cashInArtifactAssertion: error: " + response);
            throw new IOException("HTTP status " + response.code());
        }
    }

    public void cashInAssertion(final OkHttpClient client, JSONObject message)
            throws LoginException {
        try {
            // Objects.equals tolerates a null type. A missing or unrecognised type matches no
            // branch, so the method returns without doing anything and without an error.
            String type = OrgJsonFix.optString(message, "type");
            if (Objects.equals(type, "cookie")) {
                HttpUrl url = getUrlFromMessage(message);

                // The cookie is parsed against the message URL, so its default domain and path
                // come from that URL.
                Cookie cookie = Cookie.parse(url, message.getString("cookie"));
                client.cookieJar().saveFromResponse(url, Collections.singletonList(cookie));
            } else if (Objects.equals(type, "post")) {
                cashInPostAssertion(client, message);
            } else if (Objects.equals(type, "artifact")) {
                cashInArtifactAssertion(client, message);
            }
        } catch (Exception e) {
            throw new LoginException(e);
        }
    }

    public final void cashInPostAssertion(final OkHttpClient client, JSONObject message)
            throws JSONException, IOException {
        HttpUrl url = getUrlFromMessage(message);

        // getString throws JSONException when "samlResponse" or "relayState" is missing, so both
        // keys are required for the post type.
        FormBody formBody = new FormBody.Builder()
                .add("SAMLResponse", message.getString("samlResponse"))
                .add("RelayState", message.getString("relayState"))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        logger.debug("cashInPostAssertion: posting to " + url);
        Response response = client.newCall(request).execute();

        // On failure, the server's response body is logged when present, to show why it refused,
        // before the status is thrown as an IOException.
        if (!response.isSuccessful() && !response.isRedirect()) {
            ResponseBody responseBody = response.body();
            logger.error("cashInPostAssertion: error: " +
                    ((responseBody != null) ? responseBody.string() : response.toString()));
            throw new IOException("HTTP status " + response.code());
        }
        response.close();
    }

    public final HttpUrl getUrlFromMessage(JSONObject message) throws JSONException, IOException {
        // "url" is required. HttpUrl.parse yields null for text that is not a valid http or https
        // URL, and this is reported as IOException("URL not valid").
        final String urlStr = message.getString("url");
        HttpUrl url = HttpUrl.parse(urlStr);
        if (url == null) {
            logger.error("getUrlFromMessage: url not valid: " + urlStr);
            throw new IOException("URL not valid");
        }
        return url;
    }
}
