/*
 * Answers a JSON challenge from the server by signing it and sending it back as a cookie.
 * handleResponse picks out JSON bodies whose action is challenge and starts a thread that reads
 * the challenge, wraps it in a JWT claims set and asks the key store service to sign it as a JWS.
 * On success the token goes into a jwtidp cookie and the flow resumes with a GET to the same URL.
 * Failures become an AuthenticationException for the error handler given at construction, and all
 * other responses go to the superclass.
 */
package at.prilara.common.saml;

import at.prilara.authclient.ProcessStrategy;
import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.authclient.SamlProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.general.AuthenticationException;
import at.prilara.utils.KeyStoreService;
import at.prilara.utils.SimpleCookieJar;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solves JWT challenges from the server by signing them.
 */
public class SamlJwtAuthnStrategy extends SamlProcessStrategy {
    public static final Logger logger = LoggerFactory.getLogger(SamlJwtAuthnStrategy.class);

    public final KeyStoreService keyStoreService;
    public final Error errorHandler;
    public final ContextAdapter contextAdapter;

    public SamlJwtAuthnStrategy(KeyStoreService keyStoreService, Error errorHandler,
                                ContextAdapter contextAdapter, SamlCompletionStrategy samlCompletionStrategy) {
        super(samlCompletionStrategy);

        this.keyStoreService = keyStoreService;
        this.errorHandler = errorHandler;
        this.contextAdapter = contextAdapter;
    }

    /**
     * Runs on the thread started by handleResponse and only forwards to startJwtAuth.
     */
    private void runJwtAuth(final HttpUrl url, final JSONObject json, final ProcessStrategy.Callback callback) {
        startJwtAuth(url, json, callback);
    }

    public final void startJwtAuth(final HttpUrl url, final JSONObject json, final Callback callback) {
        logger.debug("startJwtAuth: {}", json.toString());

        String challenge;
        try {
            challenge = json.getString("challenge");
        } catch (JSONException e) {
            // A body without a string challenge field ends the flow here: the error is reported,
            // the callback is never called, and the request is not resumed.
            reportError(e);
            return;
        }

        // Sign JWS
        signChallenge(challenge, url, contextAdapter.getAppName(),
                (jwsUrl, jwsCookie) -> {
                    // The cookie must be set before resume, so that the GET to the same URL
                    // carries the signed token.
                    callback.setCookie(jwsUrl, jwsCookie);
                    callback.resume(jwsUrl.toString(), "get", new HashMap<>());
                });
    }

    /**
     * Preloads the jwtidp cookie with the value SendChallenge; signChallenge later builds a cookie
     * of the same name holding the signed JWS.
     */
    @Override
    public void fillCookieJar(SimpleCookieJar cookieJar) {
        cookieJar.addCookie(String.format("%s=%s", "jwtidp", "SendChallenge"));
    }

    @Override
    public boolean handleResponse(HttpUrl url, String contentType, String content, Headers headers,
                                  int statusCode, final Callback callback, final Error errorHandler)
            throws Exception {
        logger.debug("handleResponse: {}", contentType);

        // Only bodies whose trimmed text starts with a brace are parsed; anything else, or a
        // missing content type, is left to the superclass.
        if (contentType == null || content == null || !content.trim().startsWith("{")) {
            // Try to find a super class that handles this response
            return super.handleResponse(url, contentType, content, headers, statusCode, callback, errorHandler);
        }

        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            return super.handleResponse(url, contentType, content, headers, statusCode, callback, errorHandler);
        }

        // True marks the response as handled even though signing runs later on its own thread, so
        // signing errors come back through reportError, not as exceptions from this method.
        if (json.has("action") && json.getString("action").equals("challenge")) {
            new Thread(() -> runJwtAuth(url, json, callback)).start();
            return true;
        }

        return super.handleResponse(url, contentType, content, headers, statusCode, callback, errorHandler);
    }

    public void signChallenge(String challenge, final HttpUrl url, String appName,
                              final SignChallengeCallback signChallengeCallback) {
        logger.debug("signChallenge: '{}', from '{}'", challenge, url);

        final JWTClaimsSet payload = new JWTClaimsSet.Builder()
                .issuer("https://app.oesterreich.gv.at")
                .issueTime(new Date())
                .claim("challenge", challenge)
                .build();

        KeyStoreService.SignJwsCallback callback = signedJsonObject -> {
            // The expiry is an absolute time in epoch milliseconds: a call at time T gives T +
            // 300000.
            long expiresAt = System.currentTimeMillis() + (5 * 60 * 1000); // 5min
            // The cookie is bound to the challenging URL's host and the root path, so it goes with
            // every request to that host.
            final Cookie cookie = new Cookie.Builder()
                    .name("jwtidp").value(signedJsonObject.serialize())
                    .domain(url.host()).path("/").expiresAt(expiresAt).httpOnly()
                    .build();

            signChallengeCallback.setCookieAndLoadUrl(url, cookie);
        };

        // Signing failures use the error handler given at construction, not the one passed to
        // handleResponse.
        KeyStoreService.CallbackError errorCallback = SamlJwtAuthnStrategy.this::reportError;

        keyStoreService.signJwsForSamlAuth(appName, payload, callback, errorCallback);
    }

    public final void reportError(Throwable t) {
        AuthenticationException e = AuthenticationException.build(t, contextAdapter);
        logger.error("error", e);
        errorHandler.error(e);
    }

    public interface SignChallengeCallback {
        void setCookieAndLoadUrl(HttpUrl url, Cookie cookie);
    }
}
