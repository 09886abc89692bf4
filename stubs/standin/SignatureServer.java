package standin;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the signature server that the in-app signature component (at.lanrotia.mobsig.library)
 * talks to; the real server cannot be had. It runs on the JDK's HTTPS server on a free localhost
 * port and answers the endpoints the library calls (activation, TanApp usage commands including
 * SL2, polling, JSON interface) in the formats the library's parsers read, from the requests it
 * gets and the state it keeps in memory, and serves the documents its replies link to
 * (DocumentsEndpoint). It signs its replies and serves TLS with its
 * own EC key and self-signed certificate.
 *
 * The app's test environment is pointed at it by the setting of SignatureServerConfig:
 * -Dlanrotia.server=url() -Dlanrotia.server.cert=certificateBase64() (applySetting() sets both).
 * The same setting points the PDF signature library's SL2.0 endpoint of the test environment
 * (SL20Connector) at url() + "securitylayer2" (Sl20Endpoint).
 * The public methods below the endpoints are what users and web services do in the other channel
 * (accounts, registration QR codes, activation codes, signature requests, identification).
 */
public class SignatureServer {
    /** The QR "system" tag of the test environment. */
    public static final String SYSTEM = "test1";

    final SecureRandom random = new SecureRandom();
    final KeyPair keys;
    final X509Certificate certificate;

    final List<Account> accounts = new ArrayList<>();
    final Map<String, Registration> registrations = new HashMap<>();
    final Map<String, QrCode> qrCodes = new HashMap<>();
    final Map<String, Tan> tans = new LinkedHashMap<>();
    final Map<String, Polling> pollings = new HashMap<>();
    final Map<String, Sl2Session> sl2Sessions = new HashMap<>();

    Sl20Endpoint sl20;
    private HttpsServer http;
    private ExecutorService executor;

    public SignatureServer() {
        try {
            keys = ecKeys();
            X500Name name = new X500Name("CN=127.0.0.1, O=Signature server stand-in");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650L * 86400000L),
                    name, keys.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
            certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free localhost port. */
    public synchronized void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[]{certificate});
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(store, new char[0]);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, random);
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        http.createContext("/WebTanApp/AppAktivierungStart.ashx", new ActivationEndpoint(this));
        http.createContext("/WebTanApp/AppAktivierungCommand.ashx", new ActivationEndpoint(this));
        http.createContext("/WebTanApp/TanApp.ashx", new UsageEndpoint(this));
        http.createContext("/WebTanApp/TanAppPolling.ashx", new PollingEndpoint(this));
        http.createContext("/WebTanApp/JsonHsInterface.ashx", new JsonEndpoint(this));
        http.createContext("/securitylayer2", sl20 = new Sl20Endpoint(this));
        http.createContext("/documents/", new DocumentsEndpoint(this));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Base URL, ending in "/". */
    public String url() {
        return "https://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Base64 DER of the server certificate; its key signs the replies. */
    public String certificateBase64() {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app's test environment at this server (the setting of SignatureServerConfig). */
    public void applySetting() {
        System.setProperty(SignatureServerConfig.SETTING_SERVER, url());
        System.setProperty(SignatureServerConfig.SETTING_CERTIFICATE, certificateBase64());
    }

    /**
     * Runs the server (port as first argument, else a free one) with one account, and prints the
     * setting for the app and that account's registration QR code.
     */
    public static void main(String[] args) throws Exception {
        SignatureServer server = new SignatureServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Account account = server.addAccount("+436641234567", "password", "Erika", "Musterfrau");
        System.out.println("-D" + SignatureServerConfig.SETTING_SERVER + "=" + server.url()
                + " -D" + SignatureServerConfig.SETTING_CERTIFICATE + "=" + server.certificateBase64());
        System.out.println("account " + account.phoneNumber + " / " + account.password + ", registration QR code "
                + server.registrationQr(account, 1));
    }

    // ---------------------------------------------------------------- what happens in the other channel

    /** A signature account with its (server-held) signer key and certificate. */
    public synchronized Account addAccount(String phoneNumber, String password, String givenName, String surname) {
        KeyPair userKeys = ecKeys();
        Account account = new Account(phoneNumber, password, givenName, surname,
                userCertificate(givenName + " " + surname, userKeys), userKeys.getPrivate());
        accounts.add(account);
        return account;
    }

    /**
     * The content of a registration QR code the web portal shows the logged-in user: type 1 app
     * registration, 2 eID pre-registration, 3 eID registration with TAN.
     */
    public synchronized String registrationQr(Account account, int type) {
        String identifier = id(12);
        qrCodes.put(identifier, new QrCode(account, type));
        return "{\"system\":\"" + SYSTEM + "\",\"qridentifier\":\"" + identifier + "\",\"type\":\"" + type + "\"}";
    }

    /** The user enters the activation code the app shows at the web portal; false if it is unknown. */
    public synchronized boolean enterActivationCode(Account account, String activationCode) {
        for (Registration registration : registrations.values()) {
            if (activationCode.equals(registration.activationCode) && registration.inActivation) {
                registration.account = account;
                registration.inActivation = false;
                registration.activated = true;
                return true;
            }
        }
        return false;
    }

    /** A web application asks the account for a signature (authCodeType 0 TAN, 1 QR, 2 fingerprint). */
    public synchronized Tan requestSignature(Account account, String referenceValue, int authCodeType) {
        Tan tan = newTan(account, referenceValue, authCodeType, null);
        tan.listed = true;
        return tan;
    }

    /** The user finishes the identification the eID registration waits for. */
    public synchronized void completeIdentification(String appToken) {
        Registration registration = registrations.get(appToken);
        registration.eidStatus = 5;
        registration.activated = true;
        pollings.get(registration.eidPollingId).state = "finished";
    }

    public synchronized Registration registration(String appToken) {
        return registrations.get(appToken);
    }

    // ---------------------------------------------------------------- state

    public static final class Account {
        public final String phoneNumber;
        public String password;
        public final String givenName;
        public final String surname;
        public final X509Certificate certificate;
        final PrivateKey signingKey;
        /** Signer status: 4 valid, 8 revoked, ... */
        public int status = 4;
        /** Generic SL2 command (6, 11, 13) the next signature starts with, 0 for none. */
        public int genericCommand = 0;
        /** The one-time password of the last reset letter. */
        public String postalOtp;
        int resetStatus = 0;
        String resetSession;
        boolean resetSigned;
        boolean resetOtpConfirmed;

        Account(String phoneNumber, String password, String givenName, String surname, X509Certificate certificate,
                PrivateKey signingKey) {
            this.phoneNumber = phoneNumber;
            this.password = password;
            this.givenName = givenName;
            this.surname = surname;
            this.certificate = certificate;
            this.signingKey = signingKey;
        }
    }

    /** One app installation, from activation start on. */
    public static final class Registration {
        public final String appToken;
        final String sessionId;
        final BigInteger dhPrivate;
        /** The session AES key (Base64) the next request is encrypted with. */
        String key;
        public Account account;
        public String deviceFriendlyName;
        public String activationCode;
        public boolean inActivation;
        public boolean activated;
        public boolean eid;
        public int eidStatus = 0;
        String eidPollingId;
        public String pushId;
        public boolean pushEnabled = true;
        public int authCode = 2;
        PublicKey secondFactorKey;
        PublicKey jsonSignatureKey;
        PublicKey jsonEncryptionKey;
        String tanSession;

        Registration(String appToken, String sessionId, BigInteger dhPrivate) {
            this.appToken = appToken;
            this.sessionId = sessionId;
            this.dhPrivate = dhPrivate;
        }
    }

    static final class QrCode {
        final Account account;
        final int type;

        QrCode(Account account, int type) {
            this.account = account;
            this.type = type;
        }
    }

    /** An open confirmation: what the app lists, signs or scans. */
    public static final class Tan {
        public final String tan;
        public final String referenceValue;
        public final String nonce;
        public final int authCodeType;
        /** Content of the QR code the browser shows (authCodeType 1). */
        public final String qrCode;
        public boolean confirmed;
        final Account account;
        final String validTo;
        final Runnable onConfirmed;
        boolean listed;

        Tan(String tan, String referenceValue, String nonce, int authCodeType, String qrCode, Account account, String validTo,
            Runnable onConfirmed) {
            this.tan = tan;
            this.referenceValue = referenceValue;
            this.nonce = nonce;
            this.authCodeType = authCodeType;
            this.qrCode = qrCode;
            this.account = account;
            this.validTo = validTo;
            this.onConfirmed = onConfirmed;
        }
    }

    static final class Polling {
        /** "wait", "finished" or "error". */
        String state;

        Polling(String state) {
            this.state = state;
        }
    }

    static final class Sl2Session {
        final String sid;
        final Registration registration;
        final String command;
        String returnUrl;
        boolean firstFactor;
        Tan secondFactor;
        boolean signed;

        Sl2Session(String sid, Registration registration, String command) {
            this.sid = sid;
            this.registration = registration;
            this.command = command;
        }
    }

    /** A refused request: the inner code and, for 107, the text shown to the user. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The plaintext of a successful reply: root attributes and elements beside the new key. */
    static final class Plain {
        final String attributes;
        final String body;

        Plain(String attributes, String body) {
            this.attributes = attributes;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- helpers of the endpoints

    Tan newTan(Account account, String referenceValue, int authCodeType, Runnable onConfirmed) {
        Tan tan = new Tan(String.valueOf(100000 + random.nextInt(900000)), referenceValue, id(8), authCodeType,
                authCodeType == 1 ? id(16) : null, account, date(new Date(System.currentTimeMillis() + 300000)), onConfirmed);
        tans.put(tan.tan, tan);
        return tan;
    }

    /** The TAN entry as the app's TAN parsers read it. */
    String tanXml(Tan tan) {
        return "<TanData>" + el("Tan", tan.tan) + el("IdentificationURL", url() + "sign") + el("ValidTo", tan.validTo)
                + el("WebDataUrl", url() + "documents/" + tan.tan) + el("ReferenceValue", tan.referenceValue)
                + el("NumDocs", 1) + el("Nonce", tan.nonce) + el("AuthCodeType", tan.authCodeType) + "</TanData>";
    }

    void confirm(Tan tan) {
        tan.confirmed = true;
        tans.remove(tan.tan);
        if (tan.onConfirmed != null) {
            tan.onConfirmed.run();
        }
    }

    /** Checks a second-factor signature (Base64) over referenceValue + nonce of the entry. */
    static boolean verifies(PublicKey key, Tan tan, String signatureB64) {
        try {
            Signature signature = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initVerify(key);
            signature.update((tan.referenceValue + tan.nonce).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }

    String newPolling(String state) {
        String id = id(10);
        pollings.put(id, new Polling(state));
        return id;
    }

    String id(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return new BigInteger(1, value).toString(16);
    }

    String newKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String el(String name, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Text of the child elements of the root, by name (first occurrence). */
    static Map<String, String> children(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        NodeList nodes = xml(text).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && !values.containsKey(node.getNodeName())) {
                values.put(node.getNodeName(), node.getTextContent());
            }
        }
        return values;
    }

    /** Decrypts the CmdData of a usage request's Command envelope with the session key. */
    static Map<String, String> command(String key, String envelope) throws Exception {
        Map<String, String> outer = children(envelope);
        return children(aesDecrypt(key, outer.get("IV"), outer.get("EncData")));
    }

    /** AES-GCM with a random 16-byte IV and the 128-bit tag appended; returns {EncData, IV} in Base64. */
    String[] aesEncrypt(String keyB64, String plain) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(keyB64), "AES"), new GCMParameterSpec(128, iv));
        return new String[]{Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))),
                Base64.getEncoder().encodeToString(iv)};
    }

    static String aesDecrypt(String keyB64, String ivB64, String dataB64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(keyB64), "AES"),
                new GCMParameterSpec(128, Base64.getMimeDecoder().decode(ivB64)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(dataB64)), StandardCharsets.UTF_8);
    }

    /** The public key of a PEM certificate request, or null. */
    static PublicKey csrKey(String pem) {
        if (pem == null || pem.isEmpty()) {
            return null;
        }
        try {
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "");
            return new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(base64)).getPublicKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** An inner reply of a successful command: the plaintext (with a fresh session key) encrypted. */
    String encryptedReply(String nonce, String keyB64, String newKeyB64, Plain plain) throws Exception {
        String[] encrypted = aesEncrypt(keyB64, "<Data" + plain.attributes + ">" + el("AESKey", newKeyB64) + plain.body + "</Data>");
        return reply(nonce, 0, el("EncData", encrypted[0]) + el("IV", encrypted[1]));
    }

    static String reply(String nonce, int code, String body) {
        return "<Response code=\"" + code + "\">" + el("nonce", nonce) + body + "</Response>";
    }

    static String refusal(String nonce, Refusal refusal) {
        return reply(nonce, refusal.code, refusal.getMessage() == null ? "" : el("errmsg", refusal.getMessage()));
    }

    /** Wraps an inner reply for the app: Base64 of it and the raw r||s ECDSA signature over its bytes. */
    protected String signed(String inner) throws Exception {
        byte[] bytes = inner.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keys.getPrivate());
        signature.update(bytes);
        return "<ServerResponse>" + el("b64Response", Base64.getEncoder().encodeToString(bytes))
                + el("b64Signature", Base64.getEncoder().encodeToString(rawEcdsa(signature.sign()))) + "</ServerResponse>";
    }

    /** DER ECDSA signature to r||s, 32 bytes each. */
    static byte[] rawEcdsa(byte[] der) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(der);
        byte[] raw = new byte[64];
        for (int i = 0; i < 2; i++) {
            byte[] part = ASN1Integer.getInstance(sequence.getObjectAt(i)).getPositiveValue().toByteArray();
            int length = Math.min(part.length, 32);
            System.arraycopy(part, part.length - length, raw, 32 * i + 32 - length, length);
        }
        return raw;
    }

    private KeyPair ecKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private X509Certificate userCertificate(String commonName, KeyPair userKeys) {
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1, O=Signature server stand-in"),
                    new BigInteger(64, random), new Date(), new Date(System.currentTimeMillis() + 5L * 365 * 86400000L),
                    new X500Name("CN=" + commonName), userKeys.getPublic());
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An endpoint answers each request from its query and body; answers run one at a time. */
    abstract static class Endpoint implements HttpHandler {
        final SignatureServer server;

        Endpoint(SignatureServer server) {
            this.server = server;
        }

        abstract String answer(Map<String, String> query, String body) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> query = exchange.getRequestURI().getRawQuery() == null
                    ? new HashMap<>() : form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                synchronized (server) {
                    answer = answer(query, body);
                }
            } catch (Exception e) {
                answer = String.valueOf(e);
                status = 500;
            }
            if (answer == null) {
                answer = "";
                status = 400;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
