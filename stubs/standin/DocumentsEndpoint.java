package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static standin.SignatureServer.el;

/**
 * Stand-in for the documents of the signature server, which the app shows in its viewer (ViewData):
 * documents/<tan> is the document of that open signature, the PDF content of an SL2.0 createCAdES
 * transaction (Sl20Endpoint) as application/pdf, else a page built from the request; documents/data,
 * terms, privacy, eidas and contract/<Cin> are the pages the eID status links to. Anything else is 404.
 */
final class DocumentsEndpoint implements HttpHandler {
    private final SignatureServer server;

    DocumentsEndpoint(SignatureServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/documents/".length());
        byte[] pdf;
        String page;
        synchronized (server) {
            SignatureServer.Tan tan = server.tans.get(name);
            pdf = tan == null ? null : pdf(tan);
            page = pdf == null ? page(name, tan) : null;
        }
        byte[] bytes = pdf != null ? pdf
                : (page != null ? page : html("Nicht gefunden", "")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", pdf != null ? "application/pdf" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(pdf != null || page != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The HTML page of this name or of this signature request, null if there is none. */
    private String page(String name, SignatureServer.Tan tan) {
        switch (name) {
            case "data":
                return html("Datenübermittlung", "Für die eID-Registrierung werden Name, Geburtsdatum und Mobiltelefonnummer übermittelt.");
            case "terms":
                return html("Nutzungsbedingungen", "Die Signatur darf nur von der registrierten Person ausgelöst werden.");
            case "privacy":
                return html("Datenschutzerklärung", "Die Daten der Registrierung werden nur für die Signatur verarbeitet.");
            case "eidas":
                return html("eIDAS", "Die eID kann auch in den anderen Staaten der EU verwendet werden.");
            default:
                break;
        }
        if (tan != null) {
            return html("Zu signierendes Dokument", "Referenzwert: " + tan.referenceValue + ", Unterzeichner: "
                    + tan.account.givenName + " " + tan.account.surname);
        }
        for (SignatureServer.Account account : server.accounts) {
            if (name.equals("contract/" + account.certificate.getSerialNumber().toString(10))) {
                return html("Signaturvertrag", "Vertrag über die qualifizierte Signatur mit " + account.givenName + " "
                        + account.surname + " (" + account.phoneNumber + "), Vertragsart 1, Zertifikat "
                        + account.certificate.getSerialNumber().toString(16));
            }
        }
        return null;
    }

    /** The PDF content of the SL2.0 transaction whose second factor is this TAN, null if it is none. */
    private byte[] pdf(SignatureServer.Tan tan) {
        for (SignatureServer.Sl2Session session : server.sl2Sessions.values()) {
            if (session.secondFactor == tan) {
                return server.sl20.content(Sl2Commands.field(Sl2Commands.command(session), "transactionID"));
            }
        }
        return null;
    }

    private static String html(String title, String text) {
        return "<html><head><meta charset=\"utf-8\">" + el("title", title) + "</head><body>" + el("h1", title) + el("p", text)
                + "</body></html>";
    }
}
