package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the JSON interface (JsonHsInterface.ashx). A request is a compact JWE (ECDH-ES to the
 * server key, A256GCM) around a JWS (RS256) made with the app's JSON signature key; the keys were
 * registered before with setmessagekeys. The answer is built the same way in reverse: a JWS (ES256)
 * of the server inside a JWE (RSA1_5, A256GCM) to the app's JSON encryption key.
 */
final class JsonEndpoint extends SignatureServer.Endpoint {
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    JsonEndpoint(SignatureServer server) {
        super(server);
    }

    @Override
    String answer(Map<String, String> query, String body) throws Exception {
        // The JWS header segment is never read, and the signature is always checked as
        // SHA256withRSA below, unlike JWS, where the header's alg names the algorithm.
        String[] jws = new String(decrypt(body.trim().split("\\.", -1)), StandardCharsets.UTF_8).split("\\.");
        JsonObject request = JsonParser.parseString(new String(DECODER.decode(jws[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        SignatureServer.Registration registration = server.registrations.get(request.get("appToken").getAsString());
        if (registration == null || registration.jsonSignatureKey == null || registration.account == null) {
            return null;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(registration.jsonSignatureKey);
        verifier.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(DECODER.decode(jws[2]))) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("commandName", request.get("commandName").getAsString());
        if ("SignatorInfo".equals(request.get("commandName").getAsString())) {
            answer.addProperty("givenname", registration.account.givenName);
            answer.addProperty("surname", registration.account.surname);
            answer.addProperty("firstfactorId", registration.account.phoneNumber);
        }
        return encrypt(sign(answer.toString()), registration.jsonEncryptionKey);
    }

    /**
     * The content key is the Concat KDF (SHA-256) of the ECDH secret at the curve's field length.
     */
    private byte[] decrypt(String[] jwe) throws Exception {
        JsonObject header = JsonParser.parseString(new String(DECODER.decode(jwe[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject epk = header.getAsJsonObject("epk");
        ECPublicKey serverKey = (ECPublicKey) server.keys.getPublic();
        PublicKey ephemeral = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, DECODER.decode(epk.get("x").getAsString())), new BigInteger(1, DECODER.decode(epk.get("y").getAsString()))),
                serverKey.getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(server.keys.getPrivate());
        agreement.doPhase(ephemeral, true);
        byte[] z = agreement.generateSecret();
        // The content key is always one SHA-256 round of 256 bits, whatever enc names, unlike RFC
        // 7518, where the key length follows enc; the header's alg is not checked either.
        byte[] algorithm = header.get("enc").getAsString().getBytes(StandardCharsets.US_ASCII);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(ByteBuffer.allocate(4).putInt(1).array());
        sha256.update(z);
        sha256.update(ByteBuffer.allocate(4).putInt(algorithm.length).array());
        sha256.update(algorithm);
        // PartyUInfo and PartyVInfo go in as zero lengths even when the header carries apu or apv,
        // unlike RFC 7518, which feeds their values into the KDF.
        sha256.update(ByteBuffer.allocate(16).putInt(0).putInt(0).putInt(256).array(), 0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256.digest(), "AES"), new GCMParameterSpec(128, DECODER.decode(jwe[2])));
        cipher.updateAAD(jwe[0].getBytes(StandardCharsets.US_ASCII));
        cipher.update(DECODER.decode(jwe[3]));
        return cipher.doFinal(DECODER.decode(jwe[4]));
    }

    private String sign(String payload) throws Exception {
        String input = ENCODER.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + ENCODER.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(server.keys.getPrivate());
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + ENCODER.encodeToString(SignatureServer.rawEcdsa(signature.sign()));
    }

    private String encrypt(String content, PublicKey recipient) throws Exception {
        String header = ENCODER.encodeToString("{\"alg\":\"RSA1_5\",\"enc\":\"A256GCM\"}".getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        server.random.nextBytes(key);
        server.random.nextBytes(iv);
        Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, recipient);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        int text = sealed.length - 16;
        return header + "." + ENCODER.encodeToString(wrap.doFinal(key)) + "." + ENCODER.encodeToString(iv) + "."
                + ENCODER.encodeToString(java.util.Arrays.copyOf(sealed, text)) + "."
                + ENCODER.encodeToString(java.util.Arrays.copyOfRange(sealed, text, sealed.length));
    }
}
