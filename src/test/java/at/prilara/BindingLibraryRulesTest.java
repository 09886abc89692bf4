/*
 * Checks rules of the binding library directly on its classes, without the plugin in between.
 * AuthClient's redirect following runs against a JDK HttpServer on the loopback interface. The
 * other tests build their inputs in memory: certificates for BindingClient's environment, a signed
 * payload for VdaClient, and auth handler codes for the OpenID strategy. openId builds that
 * strategy with only the active-binding flag varying, because the error mapping depends on it.
 */
package at.prilara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.prilara.authclient.AuthClient;
import at.prilara.authclient.Delegate;
import at.prilara.bindingclient.BindingClient;
import at.prilara.common.BindingEnvironment;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.oegvat.DefaultHttpClientBuilder;
import at.prilara.oegvat.openid.EidOpenIdProcessStrategy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the binding library's jobs rest on: redirects of a login, the environment of a binding, the auth handler's error codes. */
@RunWith(RobolectricTestRunner.class)
public class BindingLibraryRulesTest {

    /**
     * Every collaborator the tests don't touch is null; hasActiveBinding is the only argument that
     * changes between calls.
     */
    private static EidOpenIdProcessStrategy openId(boolean hasActiveBinding) {
        return new EidOpenIdProcessStrategy(null, null, null, null, VdaHeader.NO_AUTH, null, SignatureButtonLabelHolder.SIGN_SEND,
                VdaHelpTextHolder.DEFAULT, hasActiveBinding, false, true);
    }

    /** Follows redirects hop by hop (relative ones resolved) up to the redirect_uri; ten in a row are the most. */
    @Test
    public void aLoginFollowsTenRedirectsInARowButNotEleven() throws Exception {
        // Port 0 lets the system pick a free port; the base URL is then built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Each /hop/N answers 302 with a relative Location to /hop/N-1, and /hop/0 answers
            // with the absolute callback. So /hop/9 takes ten redirects to reach the callback
            // (nine hops down to /hop/0, then one more), and /hop/10 takes eleven.
            int hops = Integer.parseInt(exchange.getRequestURI().getPath().substring("/hop/".length()));
            exchange.getResponseHeaders().set("Location", hops > 0 ? "/hop/" + (hops - 1) : base + "/cb?code=c1&state=s");
            // A length of -1 sends no response body; only the Location header matters.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            // The query rides only on the first URL, because the handler reads just the path and
            // the relative Locations drop it. AuthClient therefore has to keep the redirect_uri
            // from the start URL.
            String start = "?state=s&redirect_uri=" + URLEncoder.encode(base + "/cb", StandardCharsets.UTF_8);
            // The delegate writes whichever outcome arrives into this slot; the assertions read it
            // right after startAuth, so they rely on startAuth reporting before it returns.
            Object[] outcome = new Object[1];
            Delegate delegate = new Delegate() {
                @Override
                public void error(Throwable ex, Map<String, String> extraParams) {
                    outcome[0] = ex;
                }

                @Override
                public void success(String url) {
                    outcome[0] = url;
                }
            };
            new AuthClient(delegate, openId(true), new DefaultHttpClientBuilder()).startAuth(base + "/hop/9" + start);
            // Ten redirects end at the callback, and success receives the full callback URL with
            // code and state.
            assertEquals(base + "/cb?code=c1&state=s", outcome[0]);
            new AuthClient(delegate, openId(true), new DefaultHttpClientBuilder()).startAuth(base + "/hop/10" + start);
            // Eleven redirects end in an IOException with this message instead of reaching the
            // callback.
            assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof IOException);
            assertEquals("Too many consecutive redirects", ((IOException) outcome[0]).getMessage());
        } finally {
            server.stop(0);
        }
    }

    /** T or Q from an OU (prefix or whole value) or a CN prefix, of the subject before the issuer; P otherwise. */
    @Test
    public void theEnvironmentComesFromTheCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair key = generator.generateKeyPair();
        // All of the client's collaborators are null; resolveEnvironment is given only the
        // certificate.
        BindingClient client = new BindingClient(null, null, null, null, null, null, null);
        // Each row is subject, issuer and expected environment: a T-prefixed issuer CN, a
        // Q-prefixed subject OU, an issuer OU of exactly T, and a subject CN of plain T, which
        // gives P.
        String[][] cases = {
                {"CN=device", "CN=T-Bindungsdienst CA", "T"},
                {"CN=device, OU=Q-Geraete", "CN=T-Bindungsdienst CA", "Q"},
                {"CN=device", "CN=Bindungsdienst CA, OU=T", "T"},
                {"CN=T", "CN=Bindungsdienst CA", "P"},
        };
        for (String[] c : cases) {
            // Note the order: c[1] is the issuer and c[0] the subject. The certificate is valid
            // only at the instant of creation and is self-signed with the one EC key.
            X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(new X500Name(c[1]), BigInteger.ONE, new Date(),
                    new Date(), new X500Name(c[0]), key.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()));
            assertEquals(c[0] + " / " + c[1], BindingEnvironment.valueOf(c[2]), client.resolveEnvironment(certificate));
        }
    }

    /** A VDA answer that carries only the signed payload (a JWS) is read from the JWS's decoded middle part. */
    @Test
    public void aSignedPayloadIsReadFromItsMiddlePart() throws Exception {
        // parsePayload takes the part between the two dots, Base64url-decodes it and parses the
        // result as JSON; the first and last parts here are fixed strings.
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"name\":\"error\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject().put("signedPayload", "eyJhbGciOiJFUzI1NiJ9." + payload + ".c2ln");
        assertEquals("error", new VdaClient(null, null, null, (SignatureButtonLabelHolder) null, null).parsePayload(answer).getString("name"));
    }

    /** The auth handler's codes: no binding or a bad certificate (by whether a binding is active), cancel, anything else. */
    @Test
    public void authHandlerErrorCodesMapToTheirFailures() {
        // Without an active binding, both userstore.03 and 1201 mean that no binding exists; with
        // an active one, 1200 is a certificate failure.
        assertTrue(openId(false).toAuthHandlerError("userstore.03", null) instanceof BindingDoesNotExistException);
        assertTrue(openId(false).toAuthHandlerError("1201", null) instanceof BindingDoesNotExistException);
        assertTrue(openId(true).toAuthHandlerError("1200", null) instanceof CertificateException);
        assertTrue(openId(true).toAuthHandlerError("1005", "x") instanceof UserCancellationException);
        // Any other code becomes an internal error whose message appends the server text only when
        // that text is non-empty; a null code gives UnexpectedErrorException.
        assertEquals("Internal Error. Code: 42 Message: kaputt", openId(true).toAuthHandlerError("42", "kaputt").getMessage());
        assertEquals("Internal Error. Code: 42", openId(true).toAuthHandlerError("42", "").getMessage());
        assertTrue(openId(true).toAuthHandlerError(null, null) instanceof UnexpectedErrorException);
    }
}
