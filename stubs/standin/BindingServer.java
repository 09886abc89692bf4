package standin;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the binding service and its revocation endpoint, sign-in services that are not
 * rebuilt: the server the binding library (at.prilara) creates a device binding with. A JDK HTTP
 * server on a free localhost port, state in memory, with its own EC key (params and revocation
 * tokens are JWS signed with it) and CA ("CN={environment}-Bindungsdienst CA"; P has no prefix).
 * Three services, one per way to log in, at serviceUrl(method):
 * <ul>
 * <li>eid and eidas: GET {service}/params answers the JWS params (curve secp256r1, subject, a random
 * attestation challenge, postUrl "post"); POST {service}/post takes the CSR (its signature, subject
 * and the key of the attestation chain are checked) and, before a login, redirects to the login
 * server's auth handler (header X-authHandlerOp: start). After the login, POST
 * {service}/authenticated/{code}/{currentAppId}/{previousAppId} redeems the login's code and answers
 * {certificate, revocationToken, logoutUrl}: a certificate issued for the CSR's key and subject.</li>
 * <li>qr: GET {service}/params first redirects to the login server's SAML SSO (POST binding to
 * {service}/acs, where the assertion logs the session in); then params and post as above.</li>
 * </ul>
 * The session is the cookie BINDING; GET {service}/logout ends it. POST /revocation with the
 * revocation token as bearer and {appIdList, reason} revokes the binding. The login server trusts
 * the bindings issued here. Start: java standin.BindingServer [environment].
 */
public final class BindingServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A binding in the making, one per cookie. */
    private static final class Session {
        String user;
        String authToken;
        String params;
        String subject;
        PKCS10CertificationRequest csr;
        String appId;
    }

    private final LoginServer login;
    private final KeyPair key;
    private final X509Certificate ca;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final Map<String, Integer> revocations = new HashMap<>();
    private HttpServer server;

    public BindingServer(LoginServer login, String environment) throws Exception {
        this.login = login;
        login.bindings = this;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + (environment.equals("P") ? "" : environment + "-") + "Bindungsdienst CA");
        ca = certificate(name, name, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()), 3650);
    }

    public BindingServer start() throws IOException {
        server = Exchange.serve(this, this::handle);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL of the binding service for "eid", "eidas" or "qr", as the web layer hands it to the plugin. */
    public String serviceUrl(String method) {
        return url() + "/" + method;
    }

    public X509Certificate caCertificate() {
        return ca;
    }

    /** Whether a binding issued here for this app id is in force. */
    public synchronized boolean isBound(String appId) {
        return bound.contains(appId);
    }

    /** The revoked bindings: app id to the reason given. */
    public synchronized Map<String, Integer> revocations() {
        return new HashMap<>(revocations);
    }

    private void handle(Exchange exchange) throws Exception {
        String[] path = exchange.path.substring(1).split("/");
        if (path.length == 1 && path[0].equals("revocation") && exchange.method.equals("POST")) {
            revoke(exchange);
            return;
        }
        String method = path[0];
        if (!Set.of("eid", "eidas", "qr").contains(method) || path.length < 2) {
            exchange.send(404, "text/plain", "");
            return;
        }
        String id = exchange.cookies.get("BINDING");
        Session session = sessions.get(id);
        if (session == null) {
            id = random();
            session = new Session();
            sessions.put(id, session);
            exchange.header("Set-Cookie", "BINDING=" + id + "; Path=/");
        }
        switch (path[1]) {
            case "params":
                if (method.equals("qr") && session.user == null) {
                    JSONObject request = new JSONObject().put("acs", serviceUrl("qr") + "/acs").put("binding", "post");
                    exchange.redirect(login.url() + "/SAML2/Redirect/SSO?SAMLRequest="
                            + Base64.getUrlEncoder().encodeToString(request.toString().getBytes()) + "&RelayState=" + id);
                    return;
                }
                byte[] challenge = new byte[16];
                RANDOM.nextBytes(challenge);
                session.subject = "CN=" + UUID.randomUUID();
                session.params = sign(new JSONObject().put("curveName", "secp256r1").put("subject", session.subject)
                        .put("attestationChallenge", Base64.getEncoder().encodeToString(challenge))
                        .put("appName", exchange.query.get("packageName")).put("postUrl", "post"));
                exchange.send(200, "application/jose", session.params);
                return;
            case "post":
                JSONObject request = new JSONObject(exchange.body);
                PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.getString("csr")));
                JSONArray chain = request.optJSONArray("attestationChain");
                boolean keyAttested = chain == null || chain.length() == 0 || new X509CertificateHolder(Base64.getDecoder()
                        .decode(chain.getString(0))).getSubjectPublicKeyInfo().equals(csr.getSubjectPublicKeyInfo());
                if (session.params == null || !session.params.equals(request.getString("params")) || !keyAttested
                        || !csr.getSubject().equals(new X500Name(session.subject))
                        || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                    exchange.send(400, "text/plain", "");
                    return;
                }
                session.csr = csr;
                session.appId = request.optString("currentAppId", null);
                if (session.user != null) {
                    issue(exchange, method, session);
                } else if (method.equals("qr")) {
                    exchange.send(403, "text/plain", "");
                } else {
                    session.authToken = random();
                    exchange.header("X-authHandlerOp", "start").redirect(login.url() + "/authHandler?token=" + session.authToken
                            + "&service=" + Exchange.encode(serviceUrl(method)));
                }
                return;
            case "authenticated":
                String token = path.length == 5 ? login.redeem(path[2]) : null;
                if (token == null || !token.equals(session.authToken) || session.csr == null) {
                    exchange.send(403, "text/plain", "");
                    return;
                }
                session.user = "eID";
                if (!path[3].equals("null")) {
                    session.appId = path[3];
                }
                issue(exchange, method, session);
                return;
            case "acs":
                Map<String, String> form = exchange.form();
                session.user = login.assertionSubject(form.getOrDefault("SAMLResponse", ""), serviceUrl(method) + "/acs");
                exchange.send(session.user == null ? 403 : 200, "text/plain", "");
                return;
            case "logout":
                sessions.remove(id);
                exchange.send(200, "application/json", "{}");
                return;
            default:
                exchange.send(404, "text/plain", "");
        }
    }

    private void issue(Exchange exchange, String method, Session session) throws Exception {
        X509Certificate certificate = certificate(session.csr.getSubject(), X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                session.csr.getSubjectPublicKeyInfo(), 730);
        bound.add(session.appId);
        String revocationToken = sign(new JSONObject().put("iss", serviceUrl(method)).put("url", url() + "/revocation")
                .put("sub", certificate.getSerialNumber().toString()).put("appId", session.appId));
        exchange.json(200, new JSONObject().put("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()))
                .put("revocationToken", revocationToken).put("logoutUrl", serviceUrl(method) + "/logout"));
    }

    private void revoke(Exchange exchange) throws Exception {
        String authorization = String.valueOf(exchange.header("Authorization"));
        JWSObject token = JWSObject.parse(authorization.substring(authorization.indexOf(' ') + 1));
        if (!token.verify(new ECDSAVerifier((ECPublicKey) key.getPublic()))) {
            exchange.send(401, "text/plain", "");
            return;
        }
        JSONObject request = new JSONObject(exchange.body);
        String appId = new JSONObject(token.getPayload().toString()).optString("appId", null);
        bound.remove(appId);
        revocations.put(appId, request.getInt("reason"));
        exchange.json(200, new JSONObject());
    }

    private X509Certificate certificate(X500Name subject, X500Name issuer, SubjectPublicKeyInfo publicKey, int days) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                new Date(now - 60_000), new Date(now + days * 86_400_000L), subject, publicKey)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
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

    public static void main(String[] args) throws Exception {
        LoginServer login = new LoginServer().start();
        BindingServer bindings = new BindingServer(login, args.length > 0 ? args[0] : "T").start();
        System.out.println("login server: " + login.url() + " (service provider " + login.url() + "/sp/login, OpenID "
                + login.url() + "/oidc/authorize?client_id=...&redirect_uri=...&state=...)");
        System.out.println("binding services: " + bindings.serviceUrl("eid") + ", " + bindings.serviceUrl("eidas")
                + ", QR code for a binding: " + login.issueBindingQrCode("Testperson"));
    }
}
