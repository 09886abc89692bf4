package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Stand-in for the SL2.0 endpoint (securitylayer2) that the PDF signature library posts its
 * createCAdES command to (form field slcommand: the Base64URL JSON container). It keeps the
 * content and the excluded byte range under a new transaction and answers with a redirect whose
 * command sends the user into the signature component (a redirect to the component's vdaapp: URL,
 * carrying the transactionID). Once the user confirmed there (the SL2 session of Sl2Commands with
 * that transactionID), the IPC return carries the createCAdES result: a detached CAdES signature
 * of the content less the excluded range, made with the account's key and certificate.
 */
final class Sl20Endpoint extends SignatureServer.Endpoint {
    /** createCAdES requests by transactionID. */
    private final Map<String, JsonObject> requests = new HashMap<>();

    Sl20Endpoint(SignatureServer server) {
        super(server);
    }

    @Override
    String answer(Map<String, String> query, String body) {
        JsonObject request;
        try {
            String slcommand = SignatureServer.form(body).get("slcommand");
            request = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(slcommand), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return container(null, null, error(1101, "Kein SL2.0-Kommando"));
        }
        String reqId = request.has("reqID") ? request.get("reqID").getAsString() : null;
        JsonObject params;
        try {
            JsonObject command = request.getAsJsonObject("payload");
            params = command.getAsJsonObject("params");
            if (!"createCAdES".equals(command.get("name").getAsString()) || !"detached".equals(params.get("contentMode").getAsString())
                    || params.get("content").getAsString().isEmpty() || params.getAsJsonArray("excludedByteRange") == null) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            return container(reqId, null, error(1102, "Kommando nicht unterstützt"));
        }
        String transactionId = server.id(8);
        requests.put(transactionId, params);
        JsonObject forComponent = params.deepCopy();
        forComponent.remove("content");
        JsonObject redirect = new JsonObject();
        redirect.addProperty("url", "vdaapp://sl20");
        redirect.addProperty("IPCRedirect", true);
        redirect.add("command", command("createCAdES", "params", forComponent));
        JsonObject outer = new JsonObject();
        outer.addProperty("url", server.url() + "securitylayer2");
        outer.add("command", command("redirect", "params", redirect));
        return container(reqId, transactionId, command("redirect", "params", outer));
    }

    /**
     * The createCAdES result for the transaction, once its user confirmed: signed by that user;
     * null when the transaction is none of this endpoint's.
     */
    JsonObject result(String transactionId, SignatureServer.Account account) {
        JsonObject params = requests.get(transactionId);
        byte[] content = content(transactionId);
        if (content == null) {
            return null;
        }
        try {
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            int from = 0;
            for (JsonElement range : params.getAsJsonArray("excludedByteRange")) {
                JsonArray pair = range.getAsJsonArray();
                signed.write(content, from, pair.get(0).getAsInt() - from);
                from = pair.get(1).getAsInt() + 1;
            }
            signed.write(content, from, content.length - from);
            JsonObject result = new JsonObject();
            result.addProperty("signature", Base64.getEncoder().encodeToString(cades(signed.toByteArray(), account)));
            return command("createCAdES", "result", result);
        } catch (Exception e) {
            return error(1100, String.valueOf(e));
        }
    }

    /** The content (the PDF) of the transaction's createCAdES request; null when the transaction is none of this endpoint's. */
    byte[] content(String transactionId) {
        JsonObject params = requests.get(transactionId);
        return params == null ? null : Base64.getUrlDecoder().decode(params.get("content").getAsString());
    }

    /** Detached CMS signature with the ESS signing-certificate-v2 attribute (CAdES-BES). */
    private byte[] cades(byte[] content, SignatureServer.Account account) throws Exception {
        byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(account.certificate.getEncoded());
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(certificateHash))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(account.signingKey), account.certificate));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(account.certificate)));
        return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    private static JsonObject command(String name, String member, JsonObject value) {
        JsonObject command = new JsonObject();
        command.addProperty("name", name);
        command.add(member, value);
        return command;
    }

    private static JsonObject error(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", code);
        result.addProperty("errorMessage", message);
        return command("error", "result", result);
    }

    private String container(String reqId, String transactionId, JsonObject payload) {
        JsonObject container = new JsonObject();
        container.addProperty("v", "1.0");
        container.addProperty("respID", server.id(8));
        container.addProperty("inResponseTo", reqId);
        container.addProperty("transactionID", transactionId);
        container.add("payload", payload);
        return container.toString();
    }
}
