package standin;

import at.lanrotia.mobsig.library.util.CryptoUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the activation endpoints (AppAktivierungStart.ashx, AppAktivierungCommand.ashx):
 * step 0 opens a registration with a Diffie-Hellman offer, step 1 completes the agreement and hands
 * out the first session key, step 2 (activation code), 9 (registration QR code), 14/15 (eID
 * registration) bind the app, 16 reports the registration state, and without a step a new
 * activation code is issued.
 */
final class ActivationEndpoint extends SignatureServer.Endpoint {
    /** RFC 3526 group 14 (2048-bit MODP) with generator 2. */
    private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637"
            + "ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8"
            + "FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E"
            + "772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68"
            + "FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final int CODE_SECONDS_VALID = 600;

    ActivationEndpoint(SignatureServer server) {
        super(server);
    }

    @Override
    String answer(Map<String, String> query, String body) throws Exception {
        Map<String, String> form = SignatureServer.form(body);
        String nonce = form.get("nonce");
        try {
            if (!form.containsKey("AppToken")) {
                return server.signed(start(nonce, form));
            }
            SignatureServer.Registration registration = server.registrations.get(form.get("AppToken"));
            if (registration == null) {
                throw new SignatureServer.Refusal(101, null);
            }
            if (form.containsKey("PubKeyB")) {
                return server.signed(agree(nonce, registration, query.get("sid"), new BigInteger(form.get("PubKeyB"))));
            }
            Map<String, String> command = SignatureServer.command(registration.key, form.get("Command"));
            SignatureServer.Plain plain = step(registration, query, command);
            String newKey = server.newKey();
            String reply = server.encryptedReply(nonce, registration.key, newKey, plain);
            registration.key = newKey;
            return server.signed(reply);
        } catch (SignatureServer.Refusal refusal) {
            return server.signed(SignatureServer.refusal(nonce, refusal));
        }
    }

    private String start(String nonce, Map<String, String> form) {
        BigInteger secret = new BigInteger(256, server.random);
        SignatureServer.Registration registration = new SignatureServer.Registration(server.id(16), server.id(12), secret);
        registration.deviceFriendlyName = form.get("Username");
        server.registrations.put(registration.appToken, registration);
        return SignatureServer.reply(nonce, 0, SignatureServer.el("SessionID", registration.sessionId)
                + SignatureServer.el("AppToken", registration.appToken) + SignatureServer.el("G", G)
                + SignatureServer.el("P", P) + SignatureServer.el("PubKeyA", G.modPow(secret, P)));
    }

    /**
     * Step 1: the shared secret, in decimal, through the library's PBKDF2 of the protocol gives the
     * key the first session key travels under.
     */
    private String agree(String nonce, SignatureServer.Registration registration, String sid, BigInteger pubKeyB) throws Exception {
        if (!registration.sessionId.equals(sid) || pubKeyB.compareTo(BigInteger.ONE) <= 0 || pubKeyB.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            throw new SignatureServer.Refusal(107, "Die Aktivierung ist fehlgeschlagen.");
        }
        String shared = pubKeyB.modPow(registration.dhPrivate, P).toString(10);
        String agreed = Base64.getEncoder().encodeToString(
                CryptoUtil.generateSharedKeyForAgreement(shared.getBytes(StandardCharsets.US_ASCII)).getKey());
        registration.key = server.newKey();
        return server.encryptedReply(nonce, agreed, registration.key, new SignatureServer.Plain("", ""));
    }

    private SignatureServer.Plain step(SignatureServer.Registration registration, Map<String, String> query,
                                       Map<String, String> command) throws SignatureServer.Refusal {
        String step = query.get("step");
        if (step == null) {
            if (registration.activated) {
                throw new SignatureServer.Refusal(106, null);
            }
            return activationCode(registration);
        }
        if (step.equals("16")) {
            return new SignatureServer.Plain(" isInActivation=\"" + flag(registration.inActivation) + "\" isFinishedApp=\""
                    + flag(registration.activated) + "\" isEidReg=\"" + flag(registration.eid) + "\" hasActivationCode=\""
                    + flag(registration.activationCode != null) + "\"", "");
        }
        if (!registration.sessionId.equals(query.get("sid"))) {
            throw new SignatureServer.Refusal(101, null);
        }
        registration.pushId = command.get("PushId");
        registration.secondFactorKey = SignatureServer.csrKey(command.get("SecondFactorCsr"));
        switch (step) {
            case "2":
                return activationCode(registration);
            case "9":
                registration.account = qrAccount(command.get("QrCode"), "1");
                registration.activated = true;
                return new SignatureServer.Plain("", "");
            case "14":
            case "15":
                boolean preRegistration = step.equals("15");
                registration.account = qrAccount(command.get("RegCode"), preRegistration ? "2" : "3");
                registration.eid = true;
                registration.eidStatus = preRegistration ? 1 : 2;
                return activationCode(registration);
            default:
                throw new SignatureServer.Refusal(101, null);
        }
    }

    private SignatureServer.Plain activationCode(SignatureServer.Registration registration) {
        registration.activationCode = String.valueOf(1000000000L + (server.random.nextLong() >>> 1) % 9000000000L);
        registration.inActivation = true;
        return new SignatureServer.Plain("", SignatureServer.el("ActivationCode", registration.activationCode)
                + SignatureServer.el("SecondsValid", CODE_SECONDS_VALID));
    }

    private SignatureServer.Account qrAccount(String identifier, String type) throws SignatureServer.Refusal {
        SignatureServer.QrCode qrCode = identifier == null ? null : server.qrCodes.remove(identifier);
        if (qrCode == null || !type.equals(String.valueOf(qrCode.type))) {
            throw new SignatureServer.Refusal(107, "Der QR-Code ist ungültig oder abgelaufen.");
        }
        return qrCode.account;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
