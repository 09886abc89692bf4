/*
 * Stand-in for the signature verification service (SOAP 1.1, VerifyDocumentRequest of namespace
 * .../verificationservice/20120922#) that com.selvivex.sign.plugin.api.CheckSignatureApiImpl calls.
 * A JDK HttpServer on a free localhost port that really checks the document's PDF signatures:
 * Apache PDFBox finds the signature dictionaries and their byte ranges, Bouncy Castle verifies each
 * CMS signature against the signed bytes and builds the signer certificate's chain up to the trust
 * anchors it was given (validity at signing time; no revocation check). The answer lists each
 * signature's signer, signature check, certificate check, notices (8812 when later changes follow
 * the signed revision), the signed revision and the signer certificate, plus a report PDF; what it
 * can't read gets a SOAP fault with the service's error code. Point the app at it with the system
 * property checksignature.url = url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Selector;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public final class VerificationServer {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS = "http://reference.e-government.gv.at/namespace/verificationservice/20120922#";
    static final String PATH = "/app/signature-verification/services/VerificationService/";

    private final HttpServer server;
    private final List<X509Certificate> trustAnchors;
    private final BouncyCastleProvider bc = new BouncyCastleProvider();

    /** A fault the service answers with: its error code and text. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    /** The result of checking one signature. */
    static final class Checked {
        String signer = "";
        String country = "";
        String type = "";
        /**
         * A signature whose CMS can't be parsed keeps signatureCode 1 and certificateCode 99,
         * together with the not-readable texts that check sets before parsing.
         */
        int signatureCode = 1;
        String signatureInfo;
        int certificateCode = 99;
        String certificateInfo;
        boolean partial;
        byte[] signedRevision;
        byte[] certificate;
    }

    public VerificationServer(Collection<X509Certificate> trustAnchors) throws IOException {
        this.trustAnchors = new ArrayList<>(trustAnchors);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
    }

    public VerificationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Starts the server; the arguments are the trusted root certificates (DER or PEM files). */
    public static void main(String[] args) throws Exception {
        List<X509Certificate> anchors = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (String file : args) {
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                anchors.add((X509Certificate) factory.generateCertificate(in));
            }
        }
        VerificationServer server = new VerificationServer(anchors).start();
        System.out.println("verification service at " + server.url());
        System.out.println("run the app with -Dchecksignature.url=" + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Fault(1900, "Nur POST wird unterstützt.");
            answer = verify(readRequest(exchange.getRequestBody()));
        } catch (Fault fault) {
            status = 500;
            answer = fault(fault);
        } catch (Exception e) {
            status = 500;
            answer = fault(new Fault(4999, "Interner Fehler: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The child elements of VerifyDocumentRequest, by local name. */
    private static Map<String, String> readRequest(InputStream body) throws Fault {
        Map<String, String> fields = new HashMap<>();
        try {
            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(body, null);
            boolean inRequest = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("VerifyDocumentRequest".equals(parser.getName()) && NS.equals(parser.getNamespace())) inRequest = true;
                else if (inRequest) fields.put(parser.getName(), parser.nextText().trim());
            }
            if (!inRequest) throw new Fault(1900, "Die angefragte Methode ist nicht verfügbar.");
        } catch (Fault fault) {
            throw fault;
        } catch (Exception e) {
            throw new Fault(1900, "Die Anfrage ist nicht lesbar: " + e.getMessage());
        }
        return fields;
    }

    private byte[] verify(Map<String, String> request) throws Exception {
        if (!"2".equals(request.get("Version"))) throw new Fault(1906, "Die Version wird nicht unterstützt.");
        String language = request.getOrDefault("Language", "de");
        if (!language.equals("de") && !language.equals("en")) throw new Fault(1904, "Die Sprache wird nicht unterstützt.");
        String base64 = request.get("Document");
        if (base64 == null || base64.isEmpty()) throw new Fault(1901, "Es wurde kein Dokument übermittelt.");
        byte[] pdf;
        try {
            pdf = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Fault(1902, "Das Dokument ist nicht korrekt Base64-kodiert.");
        }
        if (pdf.length < 5 || !new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-")) {
            throw new Fault(2103, "Der Dateityp wird nicht unterstützt.");
        }
        List<Checked> results = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            if (document.isEncrypted()) throw new Fault(2200, "Das Dokument ist geschützt.");
            for (PDSignature signature : document.getSignatureDictionaries()) results.add(check(signature, pdf));
        } catch (IOException e) {
            throw new Fault(2204, "Das Dokument konnte nicht verarbeitet werden.");
        }
        if (results.isEmpty()) throw new Fault(2100, "Das Dokument enthält keine prüfbaren Signaturen.");
        String fileId = request.getOrDefault("FileID", "");
        byte[] report = "true".equals(request.get("RequestPDFReport")) ? report(fileId, results) : null;
        return response(fileId, pdf, results, report, "true".equals(request.get("RequestSignerCertifcate")));
    }

    private Checked check(PDSignature signature, byte[] pdf) {
        Checked checked = new Checked();
        int[] range = signature.getByteRange();
        // The signed revision ends where the second part of the byte range ends (offset plus
        // length), and any bytes beyond it count as later changes. For example, range [0, 100,
        // 200, 50] in a 300-byte file gives end 250 and partial true.
        int end = range[2] + range[3];
        checked.partial = end < pdf.length;
        checked.signedRevision = java.util.Arrays.copyOf(pdf, Math.min(end, pdf.length));
        checked.type = "ETSI.CAdES.detached".equals(signature.getSubFilter()) ? "PAdES" : "PDF-CMS";
        checked.signatureInfo = "Die Signatur ist nicht lesbar.";
        checked.certificateInfo = "Das Zertifikat ist nicht lesbar.";
        try {
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    signature.getContents(pdf));
            // Only the first SignerInformation and the first certificate matching its SID are
            // checked. Further signers in the same CMS are not looked at.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches((Selector<X509CertificateHolder>) signer.getSID());
            X509CertificateHolder holder = matches.iterator().next();
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(bc).getCertificate(holder);
            checked.certificate = certificate.getEncoded();
            checked.signer = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
            checked.country = attribute(certificate.getIssuerX500Principal(), "C");
            boolean valid;
            try {
                valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(holder));
            } catch (Exception e) {
                valid = false;
            }
            checked.signatureCode = valid ? 0 : 1;
            checked.signatureInfo = valid
                    ? "Die Überprüfung des Werts der Signatur konnte erfolgreich durchgeführt werden."
                    : "Der Wert der Signatur passt nicht zu den signierten Daten: sie wurden nach dem Signieren verändert.";
            List<X509Certificate> pool = new ArrayList<>();
            for (Object other : cms.getCertificates().getMatches(null)) {
                pool.add(new JcaX509CertificateConverter().setProvider(bc).getCertificate((X509CertificateHolder) other));
            }
            checkCertificate(checked, certificate, pool, signingTime(signer, signature));
        } catch (Exception e) {
            checked.signatureCode = 1;
        }
        return checked;
    }

    private static Date signingTime(SignerInformation signer, PDSignature signature) {
        Attribute time = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(CMSAttributes.signingTime);
        if (time != null) return Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
        // Without a signed signingTime attribute the dictionary's sign date is used, and without
        // that the current time. In that last case the chain's validity is checked against now.
        return signature.getSignDate() != null ? signature.getSignDate().getTime() : new Date();
    }

    /** Builds the chain from the signer certificate up to a trust anchor and checks each link's validity. */
    private void checkCertificate(Checked checked, X509Certificate certificate, List<X509Certificate> pool, Date at) {
        X509Certificate current = certificate;
        // The chain search stops after ten certificates. A longer chain, or issuers that point
        // back at each other, is reported as code 1, the same as a missing issuer.
        for (int depth = 0; depth < 10; depth++) {
            try {
                current.checkValidity(at);
            } catch (Exception e) {
                checked.certificateCode = 2;
                checked.certificateInfo = "Ein Zertifikat der Kette war zum Signaturzeitpunkt nicht gültig.";
                return;
            }
            for (X509Certificate anchor : trustAnchors) {
                if (anchor.equals(current) || issued(anchor, current)) {
                    checked.certificateCode = 0;
                    checked.certificateInfo = "Eine Zertifikatskette vom Signaturzertifikat zu einem vertrauenswürdigen"
                            + " Wurzelzertifikat konnte gebildet werden; jedes Zertifikat ist zum Prüfzeitpunkt gültig.";
                    return;
                }
            }
            X509Certificate next = null;
            for (X509Certificate candidate : pool) {
                // When several pool certificates could have issued the current one, the last of
                // them in pool order is taken.
                if (!candidate.equals(current) && issued(candidate, current)) next = candidate;
            }
            if (next == null) break;
            current = next;
        }
        checked.certificateCode = 1;
        checked.certificateInfo = "Es konnte keine Zertifikatskette zu einem vertrauenswürdigen Wurzelzertifikat gebildet werden.";
    }

    private boolean issued(X509Certificate issuer, X509Certificate subject) {
        if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal())) return false;
        try {
            subject.verify(issuer.getPublicKey(), bc);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String attribute(X500Principal principal, String key) {
        for (String part : principal.getName(X500Principal.RFC2253).split(",")) {
            if (part.startsWith(key + "=")) return part.substring(key.length() + 1);
        }
        return "";
    }

    private static byte[] response(String fileId, byte[] pdf, List<Checked> results, byte[] report, boolean withCertificate)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.setPrefix("v", NS);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(NS, "VerifyDocumentResponse");
        text(xml, "Version", "2");
        xml.startTag(NS, "VerificationReport");
        xml.startTag(NS, "FileInfo");
        text(xml, "FileID", fileId);
        text(xml, "FileType", "application/pdf");
        text(xml, "File-Hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pdf)));
        xml.endTag(NS, "FileInfo");
        for (Checked checked : results) {
            xml.startTag(NS, "SignatureInfo");
            xml.startTag(NS, "InputData");
            text(xml, "Base64Content", Base64.getEncoder().encodeToString(checked.signedRevision));
            text(xml, "FileType", "application/pdf");
            xml.endTag(NS, "InputData");
            text(xml, "SignerName", checked.signer);
            xml.startTag(NS, "SignatureCheck");
            text(xml, "Code", String.valueOf(checked.signatureCode));
            text(xml, "Info", checked.signatureInfo);
            xml.endTag(NS, "SignatureCheck");
            xml.startTag(NS, "CertificateCheck");
            text(xml, "Code", String.valueOf(checked.certificateCode));
            text(xml, "Info", checked.certificateInfo);
            xml.endTag(NS, "CertificateCheck");
            if (checked.partial) {
                xml.startTag(NS, "Annotations").startTag(NS, "Annotation");
                text(xml, "Code", "8812");
                text(xml, "Info", "Das Dokument wurde nach dem Anbringen dieser Signatur verändert.");
                xml.endTag(NS, "Annotation").endTag(NS, "Annotations");
            }
            if (withCertificate && checked.certificate != null) {
                text(xml, "SignerCertificate", Base64.getEncoder().encodeToString(checked.certificate));
            }
            text(xml, "SignatureType", checked.type);
            text(xml, "IssuerCountryCode", checked.country);
            xml.endTag(NS, "SignatureInfo");
        }
        xml.endTag(NS, "VerificationReport");
        if (report != null) text(xml, "PDFDocument", Base64.getEncoder().encodeToString(report));
        xml.endTag(NS, "VerifyDocumentResponse").endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toByteArray();
    }

    private static void text(KXmlSerializer xml, String name, String value) throws IOException {
        xml.startTag(NS, name).text(value).endTag(NS, name);
    }

    /** The fault's detail holds VerificationFault / Error / (ErrorCode, Info), with no text between the elements. */
    private static byte[] fault(Fault fault) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.setPrefix("v", NS);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body").startTag(ENV, "Fault");
        // Codes below 4000 go out as client faults. Of the codes raised here, only 4999 (internal
        // errors) gives soap:Server.
        xml.startTag("", "faultcode").text(fault.code < 4000 ? "soap:Client" : "soap:Server").endTag("", "faultcode");
        xml.startTag("", "faultstring").text(fault.getMessage()).endTag("", "faultstring");
        xml.startTag("", "detail").startTag(NS, "VerificationFault").startTag(NS, "Error");
        text(xml, "ErrorCode", String.valueOf(fault.code));
        text(xml, "Info", fault.getMessage());
        xml.endTag(NS, "Error").endTag(NS, "VerificationFault").endTag("", "detail");
        xml.endTag(ENV, "Fault").endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toByteArray();
    }

    /** A one-page report: the document and, for each signature, its signer, checks and result. */
    private static byte[] report(String fileId, List<Checked> results) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("Prüfbericht");
        lines.add("Dokument: " + fileId);
        lines.add("Prüfzeitpunkt: " + new Date());
        int n = 1;
        for (Checked checked : results) {
            lines.add("");
            lines.add("Signatur " + n++ + ": " + checked.signer);
            lines.add("Signaturprüfung: " + checked.signatureInfo);
            lines.add("Zertifikatsprüfung: " + checked.certificateInfo);
            if (checked.partial) lines.add("Hinweis: Das Dokument wurde nach dieser Signatur verändert.");
            lines.add("Ergebnis: " + (checked.signatureCode == 0 && checked.certificateCode == 0 ? "gültig" : "ungültig"));
        }
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 10);
                content.setLeading(14);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    // Lines are cut into 95-character pieces, and the start == 0 clause still
                    // writes an empty line once. For example, a 200-character line gives pieces
                    // starting at 0, 95 and 190.
                    for (int start = 0; start < line.length() || start == 0; start += 95) {
                        content.showText(winAnsi(line.substring(start, Math.min(line.length(), start + 95))));
                        content.newLine();
                        if (line.isEmpty()) break;
                    }
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Helvetica's WinAnsi encoding holds Latin-1; other characters become '?'. */
    private static String winAnsi(String text) {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray()) s.append(c >= 32 && c <= 255 && (c < 127 || c > 159) ? c : '?');
        return s.toString();
    }
}
