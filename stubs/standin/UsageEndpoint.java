/*
 * Each request is handled by finding the registration by its AppToken and decrypting Command with
 * that registration's current key. CommandType then picks a branch: commands that need only a
 * registration come first, then those that need an activated account, then the pwdreset and eid
 * prefixes, and anything else goes to Sl2Commands. A successful Plain is encrypted under the old
 * key together with a freshly made key, and the reply is signed. A Refusal becomes a signed
 * refusal carrying the request's nonce.
 */
package standin;

import standin.SignatureServer.Account;
import standin.SignatureServer.Plain;
import standin.SignatureServer.Refusal;
import standin.SignatureServer.Registration;
import standin.SignatureServer.Tan;

import java.util.Date;
import java.util.Map;

import static standin.SignatureServer.el;

/**
 * Stand-in for the usage endpoint (TanApp.ashx): every request carries the app token and a command
 * encrypted with the current session key; CommandType names the command. A successful reply
 * carries the next session key, which replaces the current one.
 */
final class UsageEndpoint extends SignatureServer.Endpoint {
    private final Sl2Commands sl2;

    UsageEndpoint(SignatureServer server) {
        super(server);
        sl2 = new Sl2Commands(server);
    }

    @Override
    String answer(Map<String, String> query, String body) throws Exception {
        Map<String, String> form = SignatureServer.form(body);
        String nonce = form.get("nonce");
        try {
            Registration registration = server.registrations.get(form.get("AppToken"));
            if (registration == null || registration.key == null) {
                throw new Refusal(101, null);
            }
            Map<String, String> command;
            try {
                command = SignatureServer.command(registration.key, form.get("Command"));
            } catch (Exception e) {
                throw new Refusal(101, null);
            }
            String sid = query.containsKey("sid") ? query.get("sid") : form.get("sid");
            Plain plain = execute(form.get("CommandType"), registration, command, sid);
            String newKey = server.newKey();
            String reply = server.encryptedReply(nonce, registration.key, newKey, plain);
            // The key is swapped only after the reply has been encrypted under the old one. A
            // Refusal or any other exception thrown by execute leaves the current key in place.
            registration.key = newKey;
            return server.signed(reply);
        } catch (Refusal refusal) {
            return server.signed(SignatureServer.refusal(nonce, refusal));
        }
    }

    private Plain execute(String type, Registration registration, Map<String, String> command, String sid) throws Exception {
        switch (String.valueOf(type)) {
            case "deleteapptoken":
                server.registrations.remove(registration.appToken);
                return none();
            case "setpushid":
            case "updatepushid":
                registration.pushId = command.get("PushId");
                return none();
            case "enablepushid":
                registration.pushEnabled = "1".equals(command.get("Enabled"));
                return none();
            case "changesigningmethod":
                registration.authCode = Integer.parseInt(command.get("AuthCode"));
                return none();
            case "querysigningmethod":
                return new Plain("", el("AuthCode", registration.authCode));
            case "setmessagekeys":
                registration.jsonSignatureKey = SignatureServer.csrKey(command.get("SignatureKeyCsr"));
                registration.jsonEncryptionKey = SignatureServer.csrKey(command.get("EncryptionKeyCsr"));
                if (registration.jsonSignatureKey == null || registration.jsonEncryptionKey == null) {
                    throw new Refusal(107, "Die Schlüssel sind ungültig.");
                }
                return none();
            case "eidreqstatus":
            case "eidreqstatusqr":
                return eidStatus(registration);
            case "eidgettanprereg":
            case "eidgeteidtan":
                return eidTan(registration);
            case "signature":
            case "qrcode":
                Tan tan = server.tans.get(command.get("Tan"));
                if (tan == null || tan.account != registration.account || sid == null || !sid.equals(registration.tanSession)) {
                    throw new Refusal(107, "Der Auftrag ist nicht mehr offen.");
                }
                if (type.equals("qrcode") && !tan.qrCode.equals(command.get("QrCode"))) {
                    throw new Refusal(100, null);
                }
                if (type.equals("signature") && (registration.secondFactorKey == null
                        || !SignatureServer.verifies(registration.secondFactorKey, tan, command.get("Signature")))) {
                    throw new Refusal(107, "Die Signatur ist ungültig.");
                }
                server.confirm(tan);
                return none();
            case "acceptcontract":
                if (registration.eidStatus != 14) {
                    throw new Refusal(107, "Kein Vertrag offen.");
                }
                registration.eidStatus = 11;
                registration.eidPollingId = server.newPolling("wait");
                return none();
            default:
                break;
        }
        Account account = activatedAccount(registration);
        switch (String.valueOf(type)) {
            case "gettan":
                return tanList(registration, account);
            case "listapptoken":
                return appTokens(account);
            case "signatorinfo":
                return signatorData(account);
            case "pwdresetgetstatus":
                if (account.resetStatus == 0) {
                    account.resetSession = server.id(8);
                }
                return new Plain("", el("status", account.resetStatus) + el("lockedUntil", "") + el("session", account.resetSession)
                        + el("electronicDelivery", 1) + el("resetCodeDT", account.resetStatus == 10 ? SignatureServer.date(new Date()) : "")
                        + el("firstFactorId", account.phoneNumber));
            default:
                break;
        }
        if (type.startsWith("pwdreset")) {
            return passwordReset(type, registration, account, command);
        }
        if (type.startsWith("eid")) {
            sl2.session(registration, command.get("SessionId"));
            account.genericCommand = 0;
            return new Plain("", el("PollingId", server.newPolling("finished")));
        }
        return sl2.execute(type, registration, account, command, sid);
    }

    private Plain passwordReset(String type, Registration registration, Account account, Map<String, String> command) throws Refusal {
        if (account.resetSession == null || !account.resetSession.equals(command.get("Session"))) {
            throw new Refusal(107, "Die Sitzung ist abgelaufen.");
        }
        switch (type) {
            case "pwdresetstart":
                account.resetSigned = false;
                server.newTan(account, "Passwort zurücksetzen", 2, () -> account.resetSigned = true).listed = true;
                return none();
            case "pwdresetpostfinishsig":
                if (!account.resetSigned) {
                    throw new Refusal(107, "Der Auftrag wurde nicht bestätigt.");
                }
                return none();
            case "pwdresetsendposttan":
                // The postal code always has eight digits: nextInt(90000000) gives 0 to 89999999,
                // so the sum runs from 10000000 to 99999999.
                account.postalOtp = String.valueOf(10000000 + server.random.nextInt(90000000));
                account.resetStatus = 10;
                return new Plain("", el("trackingLink", server.url() + "tracking/" + server.id(6)));
            case "pwdresetenterotp":
                if (account.resetStatus != 10 || !account.postalOtp.equals(command.get("Otp"))) {
                    throw new Refusal(107, "Der Code ist falsch.");
                }
                account.resetOtpConfirmed = false;
                server.newTan(account, "Neues Passwort", 2, () -> account.resetOtpConfirmed = true).listed = true;
                return none();
            case "pwdresetchangepwd":
                if (!account.resetOtpConfirmed || !account.postalOtp.equals(command.get("Otp"))) {
                    throw new Refusal(107, "Die Änderung wurde nicht bestätigt.");
                }
                account.password = command.get("NewPassword");
                account.resetStatus = 100;
                return new Plain("", el("pollingId", server.newPolling("finished")));
            case "pwdresetfinished":
                Plain finished = new Plain("", el("status", account.resetStatus) + el("stateIssue", account.resetStatus == 100 ? 1 : 0));
                account.resetStatus = 0;
                account.resetSession = null;
                return finished;
            default:
                throw new Refusal(101, null);
        }
    }

    private Plain tanList(Registration registration, Account account) {
        registration.tanSession = server.id(8);
        StringBuilder list = new StringBuilder(el("SessionId", registration.tanSession));
        for (Tan tan : server.tans.values()) {
            if (tan.listed && tan.account == account) {
                list.append(server.tanXml(tan));
            }
        }
        return new Plain("", list.toString());
    }

    private Plain eidStatus(Registration registration) {
        String documents = server.url() + "documents/";
        String contract = registration.account == null ? "" : registration.account.certificate.getSerialNumber().toString(10);
        return new Plain("", el("EidStatus", registration.eidStatus) + el("TechId", registration.appToken.substring(0, 8))
                + el("PollingId", registration.eidPollingId) + el("DataUrl", documents + "data") + el("AgbUrl", documents + "terms")
                + el("PrivacyPolicyUrl", documents + "privacy") + el("EIDASInfoUrl", documents + "eidas")
                + el("SigContractUrl", documents + "contract/" + contract)
                + el("ValidUntil", SignatureServer.date(new Date(System.currentTimeMillis() + 3600000L))));
    }

    /** The confirmation of an eID registration; once signed, the contract is next (status 14). */
    private Plain eidTan(Registration registration) throws Refusal {
        if (!registration.eid || registration.eidStatus > 2) {
            throw new Refusal(107, "Keine eID-Registrierung offen.");
        }
        registration.tanSession = server.id(8);
        Tan tan = server.newTan(registration.account, "eID-Registrierung", 2, () -> registration.eidStatus = 14);
        return new Plain("", el("SessionId", registration.tanSession) + server.tanXml(tan));
    }

    private Plain appTokens(Account account) {
        StringBuilder list = new StringBuilder();
        for (Registration registration : server.registrations.values()) {
            if (registration.account == account) {
                // SmartphoneOS is always Android and LastUsed is always the current time, whatever
                // the registration holds.
                list.append("<AppTokenInfo>").append(el("AppToken", registration.appToken)).append(el("AuthCode", registration.authCode))
                        .append(el("PushId", registration.pushId)).append(el("SmartphoneOS", "Android"))
                        .append(el("DeviceFriendlyName", registration.deviceFriendlyName))
                        .append(el("Activated", registration.activated ? 1 : 0)).append(el("LastUsed", SignatureServer.date(new Date())))
                        .append("</AppTokenInfo>");
            }
        }
        return new Plain("", list.toString());
    }

    private Plain signatorData(Account account) throws Exception {
        return new Plain("", "<SignatorData>" + el("Cin", account.certificate.getSerialNumber().toString(10))
                + el("StatusTxt", account.status == 4 ? "aktiv" : "inaktiv") + el("GivenName", account.givenName)
                + el("Surname", account.surname) + el("SerialNr", account.certificate.getSerialNumber().toString(16))
                + el("FirstFactorId", account.phoneNumber)
                + el("Certificate", java.util.Base64.getEncoder().encodeToString(account.certificate.getEncoded()))
                + el("ValidTo", SignatureServer.date(account.certificate.getNotAfter())) + el("ContractType", 1)
                + el("Status", account.status) + el("HasPhoneNumber", 1) + el("Renewable", 0) + el("CanUpgradeToFull", 0)
                + "</SignatorData>");
    }

    private static Account activatedAccount(Registration registration) throws Refusal {
        if (!registration.activated || registration.account == null) {
            throw new Refusal(101, null);
        }
        return registration.account;
    }

    private static Plain none() {
        return new Plain("", "");
    }
}
