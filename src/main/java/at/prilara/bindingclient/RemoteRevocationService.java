/*
 * Holds a signed revocation JWT in tokenStorage and uses it for two things: to report the binding
 * service URL, and to revoke the binding remotely. store saves a token. Both readers parse it and
 * verify its signature under the "revocation" key before any claim is used. revokeBinding posts to
 * the token's "url" claim with the token as a bearer credential. Its JSON body lists the current
 * app id and a reason code. Errors in both readers are logged and turned into null or a silent
 * return, never thrown.
 */
package at.prilara.bindingclient;

import at.prilara.common.AppIdService;
import at.prilara.common.exception.internal.SignatureVerificationException;
import at.prilara.utils.HttpClientBuilder;
import at.prilara.utils.JwtSignatureVerifier;

import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRevocationService implements RevocationService {
    public static final Logger logger = LoggerFactory.getLogger(RemoteRevocationService.class);

    public final RevocationTokenStorage tokenStorage;
    public final AppIdService appIdService;
    public final JwtSignatureVerifier signatureVerifier;
    public final HttpClientBuilder httpClientBuilder;

    public RemoteRevocationService(AppIdService appIdService, HttpClientBuilder okHttpClientBuilder, JwtSignatureVerifier signatureVerifier, RevocationTokenStorage tokenStorage) {
        this.appIdService = appIdService;
        this.httpClientBuilder = okHttpClientBuilder;
        this.signatureVerifier = signatureVerifier;
        this.tokenStorage = tokenStorage;
    }

    /**
     * POST to the endpoint; the JWT itself is the bearer credential, and the JSON Accept header is
     * fixed.
     */
    public final Request buildRequest(String jwt, String revocationEndpoint, RequestBody body) {
        return new Request.Builder()
                .url(revocationEndpoint)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + jwt)
                .post(body)
                .build();

    }

    @Override
    public String getBindingServiceUrl() {
        // Uses loadToken rather than the loadAndRemoveToken call in revokeBinding, so asking for
        // the URL goes through a different storage call than revoking.
        final String jwt = tokenStorage.loadToken();
        if (jwt == null) {
            logger.debug("revokeBinding: No token stored");
            return null;
        }
        try {
            final SignedJWT signedJwt = SignedJWT.parse(jwt);
            signatureVerifier.verify("revocation", signedJwt);
            // The "iss" claim wins; only when it is absent is "url" used, the same claim
            // revokeBinding posts to. A null return means no token, an unparseable token, a failed
            // signature check, or neither claim present.
            final String iss = signedJwt.getJWTClaimsSet().getStringClaim("iss");
            if (iss != null) {
                return iss;
            }
            return signedJwt.getJWTClaimsSet().getStringClaim("url");
        } catch (ParseException | SignatureVerificationException e) {
            logger.warn("getBindingServiceUrl: Error", e);
            return null;
        }

    }

    @Override
    public void revokeBinding(final boolean wrongAppName) {
        try {
            // The token is taken via loadAndRemoveToken before any network work, so everything
            // after this point runs on a token already fetched by that call.
            final String jwt = tokenStorage.loadAndRemoveToken();
            if (jwt == null) {
                logger.debug("revokeBinding: No token stored");
                return;
            }
            final SignedJWT signedJwt = SignedJWT.parse(jwt);
            signatureVerifier.verify("revocation", signedJwt);
            final String revocationEndpoint = signedJwt.getJWTClaimsSet().getStringClaim("url");
            final Request request = buildRequest(jwt, revocationEndpoint, buildRevocationBody(wrongAppName));
            logger.debug("revokeBinding: Request: " + request);
            // A fresh client is built from the shared builder for each revocation, and the
            // response is closed after logging.
            final Response response = httpClientBuilder.getBuilder().build().newCall(request).execute();
            // A non-2xx status is only logged; the method still reaches the success log and
            // returns normally.
            if (!response.isSuccessful()) {
                logger.debug("revokeBinding: Not successful: " + response.code());
            }
            logger.debug("revokeBinding: Success " + response);
            response.close();
        } catch (SignatureVerificationException e) {
            logger.error("revokeBinding: Signature verification failed", e);
        } catch (Exception e) {
            logger.error("revokeBinding: Error", e);
        }
    }

    @Override
    public void store(final String revocationToken) {
        tokenStorage.store(revocationToken);
    }

    public final RequestBody buildRevocationBody(final boolean wrongAppName) throws JSONException {
        // The flag picks reason 2, otherwise 9. For example, revokeBinding(true) sends
        // {"appIdList":["<current app id>"],"reason":2}.
        final int reason = wrongAppName ? 2 : 9;

        return RequestBody.create(
                new JSONObject()
                        .put("appIdList", new JSONArray().put(appIdService.getCurrentAppId()))
                        .put("reason", reason)
                        .toString(),
                MediaType.parse("application/json; charset=utf-8")
        );
    }
}
