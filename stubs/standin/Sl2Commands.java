package standin;

import standin.SignatureServer.Account;
import standin.SignatureServer.Plain;
import standin.SignatureServer.Refusal;
import standin.SignatureServer.Registration;
import standin.SignatureServer.Sl2Session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.SignatureServer.el;

/**
 * The SL2 commands of the usage endpoint: the app hands in the SL2 command (sl2verifycommand),
 * the user's phone number and signature password (sl2firstfactor), asks for the next step
 * (sl2requestaction: 13 generic command, 23 data to sign, 24 done with the redirect URL) and
 * answers 23 with the second-factor signature (sl2secondfactor).
 */
final class Sl2Commands {
    private final SignatureServer server;

    Sl2Commands(SignatureServer server) {
        this.server = server;
    }

    Plain execute(String type, Registration registration, Account account, Map<String, String> command, String sid) throws Refusal {
        if (type.equals("sl2verifycommand")) {
            Sl2Session session = new Sl2Session(server.id(10), registration, command.get("sl2command"));
            session.returnUrl = command.get("slIPCReturnUrl");
            server.sl2Sessions.put(session.sid, session);
            return new Plain("", el("SessionId", session.sid));
        }
        Sl2Session session = session(registration, sid);
        switch (type) {
            case "sl2firstfactor":
                if (!account.phoneNumber.equals(command.get("mobilephonenumber")) || !account.password.equals(command.get("signaturepassword"))) {
                    throw new Refusal(107, "Mobiltelefonnummer oder Signatur-Passwort ist falsch.");
                }
                session.firstFactor = true;
                session.secondFactor = server.newTan(account, "SL2-" + session.sid.substring(0, 6), 2, () -> session.signed = true);
                return new Plain("", el("PollingId", server.newPolling("finished")));
            case "sl2requestaction":
                if (!session.firstFactor) {
                    throw new Refusal(107, "Bitte zuerst anmelden.");
                }
                if (account.genericCommand != 0) {
                    return new Plain(" type=\"13\"", el("GenericCommandType", account.genericCommand) + el("SessionId", session.sid)
                            + el("Title", "Upgrade") + el("Question", "Upgrade bestätigen?") + el("Checkbox", "Ich stimme zu.")
                            + el("TermsOfUse", server.url() + "documents/terms") + el("IsEidBasic", "no"));
                }
                if (!session.signed) {
                    return new Plain(" type=\"23\"", server.tanXml(session.secondFactor));
                }
                return new Plain(" type=\"24\"", el("RedirectUrl", redirectUrl(session)));
            case "sl2secondfactor":
                boolean valid = session.secondFactor != null && session.secondFactor.tan.equals(command.get("Tan"))
                        && registration.secondFactorKey != null
                        && SignatureServer.verifies(registration.secondFactorKey, session.secondFactor, command.get("AuthenticationSignature"));
                if (valid) {
                    server.confirm(session.secondFactor);
                }
                return new Plain("", el("PollingId", server.newPolling(valid ? "finished" : "error")));
            default:
                throw new Refusal(101, null);
        }
    }

    Sl2Session session(Registration registration, String sid) throws Refusal {
        Sl2Session session = sid == null ? null : server.sl2Sessions.get(sid);
        if (session == null || session.registration != registration) {
            throw new Refusal(107, "Die Sitzung ist abgelaufen.");
        }
        return session;
    }

    /**
     * Where the caller continues once the signature is done: in the browser, the result page; with
     * an IPC return URL, that URL with the SL command for the caller (URL-safe Base64), in reply to
     * the command's reqID and with its transactionID: the createCAdES result when the transaction
     * is one of the SL2.0 endpoint's (Sl20Endpoint), else a "call" of the result page.
     */
    private String redirectUrl(Sl2Session session) {
        if (session.returnUrl == null) {
            return server.url() + "sl20/result?sid=" + session.sid;
        }
        String command = command(session);
        Object result = server.sl20.result(field(command, "transactionID"), session.registration.account);
        String reply = "{\"v\":10,\"respID\":\"" + server.id(8) + "\",\"inResponseTo\":\"" + field(command, "reqID")
                + "\",\"transactionID\":\"" + field(command, "transactionID") + "\",\"payload\":" + (result != null ? result
                : "{\"name\":\"call\",\"params\":{\"url\":\"" + server.url() + "sl20/result\",\"method\":\"POST\","
                + "\"includeTransactionID\":true,\"reqParams\":[{\"sid\":\"" + session.sid + "\"}]}}") + "}";
        return session.returnUrl + "?slcommand=" + Base64.getUrlEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The session's SL2 command: the JSON the app handed in as Base64URL. */
    static String command(Sl2Session session) {
        return new String(Base64.getUrlDecoder().decode(session.command.trim()), StandardCharsets.UTF_8);
    }

    /** A string field of the command's JSON, "" if it has none. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }
}
