package standin;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the login server, a sign-in service that is not rebuilt: the SAML identity provider
 * and the OpenID auth handler that the binding library (at.prilara) talks to, and a small service
 * provider, the page a user logs in to. A JDK HTTP server on a free localhost port, state in memory;
 * its answers are JSON views, forms and redirects in the formats the library parses, computed from
 * the requests:
 * <ul>
 * <li>GET /sp/login: redirect to the IdP with a SAML request (artifact binding) for /sp/acs.</li>
 * <li>GET /SAML2/Redirect/SSO: authenticates the cookie jwtidp. "SendChallenge" is answered with
 * {action:"challenge", challenge}; a JWT signed by a binding key (x5c certificate of the trusted
 * binding service, claim challenge) or the encrypted token of a binding QR code logs the user in;
 * the assertion goes back as an artifact redirect or an auto-post form (SAMLResponse, RelayState).</li>
 * <li>GET /sp/acs?SAMLart, /sp/oidc?code: the service provider redeems the artifact or code and sets
 * its session cookie; /sp/home shows who is logged in.</li>
 * <li>GET /oidc/authorize?client_id&amp;redirect_uri&amp;state: OpenID login, and GET
 * /authHandler?token&amp;service: login for a binding; both answer the auth selection view (header
 * X-authHandlerOp: start) and continue with POST /authHandler/submit: useBindingAuth (the challenge to
 * sign, or error userstore.03 when X-Binding-Token names no binding), challengeResponse (the JWS of
 * the binding key), useeID (without a VDA only when X-MOA-VDA is 0), useeIDAS (a QR code shown at
 * /eidas/{pendingid}, then qrCodeResult and waitForAuthFinished polling at /authHandler/wait, first
 * answered 503 Retry-After), stopAuthProcess. The end is a redirect (X-authHandlerOp: end) to
 * redirect_uri?code&amp;state, or to {service}/authenticated/{code} for a binding.</li>
 * <li>GET /qr/{id}: the content of a binding QR code (see issueBindingQrCode), a JWS with
 * encrypted-jwt and binding-service.</li>
 * </ul>
 * Started with the BindingServer it trusts (see BindingServer.main).
 */
public final class LoginServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One login in progress at the auth handler. */
    private static final class Login {
        String redirectUri;
        String state;
        String service;
        String token;
        String bindingToken;
        String vdaHeader;
        String challenge;
        String qrCode;
        int polls;
    }

    private final KeyPair key;
    private final SecretKey qrKey;
    private final Set<String> challenges = new HashSet<>();
    private final Map<String, String> artifacts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> qrLogins = new HashMap<>();
    private final Map<String, String> qrContents = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    BindingServer bindings;
    private HttpServer server;

    public LoginServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        qrKey = aes.generateKey();
    }

    public LoginServer start() throws IOException {
        server = Exchange.serve(this, this::handle);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A QR code for a binding of the given user (shown to a user logged in elsewhere): the URL the
     * app reads from it, whose content names the binding service of BindingServer.serviceUrl("qr").
     */
    public synchronized String issueBindingQrCode(String user) throws Exception {
        String id = random();
        qrLogins.put(id, user);
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM),
                new Payload(new JSONObject().put("qr", id).toString()));
        jwe.encrypt(new DirectEncrypter(qrKey));
        qrContents.put(id, sign(new JSONObject().put("encrypted-jwt", jwe.serialize())
                .put("binding-service", bindings.serviceUrl("qr"))));
        return url() + "/qr/" + id;
    }

    /** The back channel of the binding service: the SAML assertion's user, or null. */
    synchronized String assertionSubject(String samlResponse, String audience) {
        try {
            JWSObject jws = JWSObject.parse(samlResponse);
            JSONObject claims = new JSONObject(jws.getPayload().toString());
            boolean valid = jws.verify(new ECDSAVerifier((ECPublicKey) key.getPublic()))
                    && audience.equals(claims.getString("aud")) && claims.getLong("exp") > System.currentTimeMillis();
            return valid ? claims.getString("sub") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The back channel of the binding service: the token of the binding login that ended in this code. */
    synchronized String redeem(String code) {
        return codes.remove(code);
    }

    private void handle(Exchange exchange) throws Exception {
        String path = exchange.path;
        if (path.equals("/sp/login")) {
            JSONObject request = new JSONObject().put("acs", url() + "/sp/acs").put("binding", "artifact");
            exchange.redirect(url() + "/SAML2/Redirect/SSO?SAMLRequest="
                    + Base64.getUrlEncoder().encodeToString(request.toString().getBytes(StandardCharsets.UTF_8)) + "&RelayState=" + random());
        } else if (path.equals("/SAML2/Redirect/SSO")) {
            singleSignOn(exchange);
        } else if (path.equals("/sp/acs") || path.equals("/sp/oidc")) {
            String user = path.equals("/sp/acs") ? artifacts.remove(exchange.query.get("SAMLart")) : codes.remove(exchange.query.get("code"));
            if (user == null) {
                exchange.send(403, "text/plain", "");
                return;
            }
            String session = random();
            sessions.put(session, user);
            exchange.header("Set-Cookie", "SPSESSION=" + session + "; Path=/").redirect("/sp/home");
        } else if (path.equals("/sp/home")) {
            String user = sessions.get(exchange.cookies.get("SPSESSION"));
            exchange.send(user == null ? 401 : 200, "text/html", user == null ? "" : "<p>Angemeldet: " + user + "</p>");
        } else if (path.startsWith("/qr/") && qrContents.containsKey(path.substring(4))) {
            exchange.send(200, "text/plain", qrContents.get(path.substring(4)));
        } else if (path.equals("/oidc/authorize") || path.equals("/authHandler")) {
            Login login = new Login();
            login.redirectUri = exchange.query.get("redirect_uri");
            login.state = exchange.query.get("state");
            login.token = exchange.query.get("token");
            login.service = exchange.query.get("service");
            login.bindingToken = exchange.header("X-Binding-Token");
            login.vdaHeader = exchange.header("X-MOA-VDA");
            String pendingId = random();
            logins.put(pendingId, login);
            JSONObject view = view("authSelection", pendingId);
            if (login.redirectUri != null) {
                String client = exchange.query.getOrDefault("client_id", "");
                view.put("actions", new JSONArray().put("useBindingAuth").put("useeID"))
                        .put("uiOptions", new JSONObject().put("spFriendlyName", client).put("serviceUrl", login.redirectUri)
                                .put("privacyStatementUrl", url() + "/sp/privacy"))
                        .put("consent", new JSONObject().put("appId", client).put("countryCode", "AT").put("friendlyName", client)
                                .put("attributes", new JSONObject().put("info", attributes("Vorname", "Familienname"))
                                        .put("consent", attributes("Geburtsdatum")).put("technical", attributes("Bereichsspezifisches Personenkennzeichen"))));
            } else {
                view.put("actions", new JSONArray().put("useeID").put("useeIDAS"));
            }
            exchange.header("X-authHandlerOp", "start").json(200, view);
        } else if (path.startsWith("/eidas/") && logins.containsKey(path.substring(7))) {
            exchange.send(200, "text/plain", logins.get(path.substring(7)).qrCode);
        } else if (path.equals("/authHandler/submit")) {
            Map<String, String> form = exchange.form();
            submit(exchange, form.get("pendingid"), form);
        } else if (path.equals("/authHandler/wait")) {
            String pendingId = exchange.header("X-BINDING-WAIT_AUTH");
            Login login = logins.get(pendingId);
            if (login == null || login.qrCode != null) {
                exchange.json(400, error(pendingId, "9000", "Keine Anmeldung"));
            } else if (login.polls++ == 0) {
                exchange.header("Retry-After", "1").send(503, "text/plain", "");
            } else {
                finish(exchange, pendingId, "EU-Identität");
            }
        } else {
            exchange.send(404, "text/plain", "");
        }
    }

    private void singleSignOn(Exchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(exchange.query.get("SAMLRequest")), StandardCharsets.UTF_8));
        String credential = exchange.cookies.get("jwtidp");
        String user = null;
        if ("SendChallenge".equals(credential)) {
            String challenge = random();
            challenges.add(challenge);
            exchange.json(200, new JSONObject().put("action", "challenge").put("challenge", challenge));
            return;
        } else if (credential != null && credential.split("\\.").length == 5) {
            JWEObject jwe = JWEObject.parse(credential);
            jwe.decrypt(new DirectDecrypter(qrKey));
            user = qrLogins.remove(new JSONObject(jwe.getPayload().toString()).getString("qr"));
        } else if (credential != null) {
            JWSObject jws = JWSObject.parse(credential);
            String subject = bindingKeySubject(jws);
            JSONObject claims = new JSONObject(jws.getPayload().toString());
            if (subject != null && subject.equals(claims.optString("sub")) && challenges.remove(claims.optString("challenge"))) {
                user = subject;
            }
        }
        if (user == null) {
            exchange.send(credential == null ? 401 : 403, "text/plain", "");
            return;
        }
        String acs = request.getString("acs");
        String relayState = exchange.query.getOrDefault("RelayState", "");
        if (request.getString("binding").equals("artifact")) {
            String artifact = random();
            artifacts.put(artifact, user);
            exchange.redirect(acs + "?SAMLart=" + artifact + "&RelayState=" + Exchange.encode(relayState));
        } else {
            String assertion = sign(new JSONObject().put("sub", user).put("aud", acs).put("exp", System.currentTimeMillis() + 300_000));
            exchange.send(200, "text/html", "<html><body><form method=\"post\" action=\"" + acs + "\">"
                    + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + assertion + "\"/>"
                    + "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState + "\"/></form></body></html>");
        }
    }

    private void submit(Exchange exchange, String pendingId, Map<String, String> form) throws Exception {
        Login login = logins.get(pendingId);
        if (login == null) {
            exchange.json(400, error(pendingId, "9000", "Keine Anmeldung"));
        } else if ("true".equals(form.get("stopAuthProcess"))) {
            logins.remove(pendingId);
            if (login.redirectUri != null) {
                exchange.redirect(login.redirectUri + "?error=access_denied&state=" + Exchange.encode(String.valueOf(login.state)));
            } else {
                exchange.json(200, new JSONObject());
            }
        } else if (form.containsKey("challengeResponse")) {
            JWSObject jws = JWSObject.parse(form.get("challengeResponse"));
            String subject = bindingKeySubject(jws);
            if (subject != null && "bindingAuth".equals(String.valueOf(jws.getHeader().getType()))
                    && jws.getPayload().toString().equals(login.challenge)) {
                finish(exchange, pendingId, subject);
            } else {
                exchange.json(200, error(pendingId, "1201", "Zertifikat der Bindung ungültig"));
            }
        } else if ("true".equals(form.get("useBindingAuth"))) {
            if (login.bindingToken == null || !bindings.isBound(login.bindingToken)) {
                exchange.json(200, error(pendingId, "userstore.03", "Keine Bindung für dieses Gerät"));
            } else {
                login.challenge = random();
                exchange.json(200, view("bindingAuth", pendingId).put("challenge", login.challenge));
            }
        } else if ("true".equals(form.get("useeID"))) {
            if ("0".equals(login.vdaHeader)) {
                finish(exchange, pendingId, "Anmeldung ohne VDA");
            } else {
                exchange.json(200, error(pendingId, "9100", "Kein VDA angebunden"));
            }
        } else if ("true".equals(form.get("useeIDAS"))) {
            login.qrCode = "eidas:" + random();
            exchange.json(200, view("qrCodeScanOperation", pendingId)
                    .put("msg", new JSONObject().put("resumeInWeb", url() + "/eidas/" + pendingId)));
        } else if (form.containsKey("qrCodeResult") && form.get("qrCodeResult").equals(login.qrCode)) {
            login.qrCode = null;
            JSONObject wait = view("waitForAuthFinished", pendingId);
            wait.getJSONObject("form").put("submitEndpoint", "wait");
            exchange.json(200, wait);
        } else {
            exchange.json(200, error(pendingId, "9001", "Unbekannter Schritt"));
        }
    }

    /** Ends the login: the OpenID code for the redirect_uri, or the code the binding service redeems. */
    private void finish(Exchange exchange, String pendingId, String user) throws IOException {
        Login login = logins.remove(pendingId);
        String code = random();
        codes.put(code, login.redirectUri != null ? user : login.token);
        exchange.header("X-authHandlerOp", "end");
        if (login.redirectUri != null) {
            exchange.redirect(login.redirectUri + "?code=" + code + "&state=" + Exchange.encode(String.valueOf(login.state)));
        } else {
            exchange.redirect(login.service + "/authenticated/" + code);
        }
    }

    /**
     * The subject of the binding key's certificate (x5c) when the certificate was issued by the
     * trusted binding service, is valid, and the JWS verifies with its key; else null.
     */
    private String bindingKeySubject(JWSObject jws) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(jws.getHeader().getX509CertChain().get(0).decode()));
            certificate.verify(bindings.caCertificate().getPublicKey());
            certificate.checkValidity();
            boolean valid = jws.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jws.getHeader(), certificate.getPublicKey()));
            return valid ? new org.bouncycastle.cert.X509CertificateHolder(certificate.getEncoded()).getSubject().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject view(String viewName, String pendingId) throws Exception {
        return new JSONObject().put("form", new JSONObject().put("viewName", viewName).put("contextPath", url() + "/authHandler/")
                .put("submitEndpoint", "submit")).put("params", new JSONObject().put("pendingid", pendingId));
    }

    private JSONObject error(String pendingId, String code, String message) throws Exception {
        return view("error_message", String.valueOf(pendingId))
                .put("msg", new JSONObject().put("extErrorCode", code).put("errorMessage", message));
    }

    private static JSONArray attributes(String... names) throws Exception {
        JSONArray attributes = new JSONArray();
        for (String name : names) {
            attributes.put(new JSONObject().put("urn", "urn:attribute:" + name).put("friendlyName", name));
        }
        return attributes;
    }

    private String sign(JSONObject payload) throws Exception {
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.ES256), new Payload(payload.toString()));
        jws.sign(new ECDSASigner((ECPrivateKey) key.getPrivate()));
        return jws.serialize();
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
