/*
 * Provides key material helpers: random IVs and hex nonces, PBKDF2 (PKCS#5 scheme 2 with SHA-256)
 * derivation of 256-bit keys, and a Diffie-Hellman agreement. doKeyAgreement validates the peer's
 * group and public value, generates its own key pair, computes the shared secret, and passes the
 * secret's decimal digits to generateSharedKeyForAgreement. That method uses the class's fixed
 * salt and iteration count. generateNonce builds on bytesToHex. No state is shared between calls,
 * and each random call creates its own SecureRandom.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jcajce.provider.asymmetric.dh.BCDHPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class CryptoUtil {
    /**
     * Changing this count or the salt below changes every key that generateSharedKeyForAgreement
     * derives.
     */
    private static final int iterationCount = 25000;
    private static final String salt = "anugBygKOMdtx9AJbhrN5b1sObQ5AyISZbKf1hxiPA73IYFc9I1QggKwgVaO48vsAM75MLkXPm75gNaZxUdDeWHI1aYYOdJxEkE55DgqjzMSv44GgvMIDk6NWy1CSHyHURSRaQjMn6NdaXpa0xdlfdrxOcQx3ajHNqqCHUPJV7BkOtHJaV2rPmhWzEOlD9yFCUWRDenT1mwumnuxbisDqOWtlPWQ293zjWZEV0Wm0eXA1oC7Cz6ZkV0c2f4QIhasWGbm3H1p0Q308J70G666JkaZ2hkmI4AQeAjcnWCuIlSIqGBg5aEQuyjs3jeb5EPtT2xXUVpVew02IIF8X9OePuO5VOyN8WIPtKN1Wxt6qYznjMkKY6qVAwHt9FsKTBo5AHbv02jARUFWzIf5WR3OWL61maEo6rNOl1OjUA0UlSNgJHDNaLwrFZD3AguMoGB7X8hBDCYfapywZ365c3hSZcieQ9QGQWdYXJYWEk9I2ZXf7729l2ZKGbqfiwnjSRNw7ofZEd8I0WAS2reVz34MLAK5oEE0LINjphBWVged2XfEXY95orEfQIIBWdrogtqjOLIhtm6wYMJR27Y8jmADlGOzbC7egGbv5frNyQ36pmgaRwqZgYlZSPAjo8mbZuKUsrRGBQACIv99odb8w4idBawvMs0RNGlH2MEcsgXxEkLf7HNyFNRjdNt6tn2cBCsrVl9YiYZfbcSciMPdor03Y0uv9mZs2nCPcTi4rp4tc4WyZB3vY9vvHRTFNqrfhC7awHmMJNZXPBz3oQmZ02ZYtZhXQ8K6AFb2oLqks8M06MVvlaYTbB9RVQbxWU4yG7N4aiyl02A5D78v6GYQuQJGf2E4ZQk9abaHujqDpWWCfBAhKjvHXnlpPa6V7Llj5fkDQJgA5DecBVk3UVn9Yn6ZAg57VUyy0JgxTHKcnUnEDEOUiBkBAHD95cRaOA4YdvOrDHEWcwBZKlutMmjWFhUW09M9wtJp9dr6CimpkBlgHzYVwKB6hCUUwh6pQyCF";

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtil.class);

    private CryptoUtil() {
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Returns 16 fresh random bytes on each call.
     */
    public static byte[] getRandomIV() {
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    /**
     * 256 bits of derived output give a 32-byte key. Salt and count come from the caller, unlike
     * the agreement variant.
     */
    public static KeyParameter generateSharedKey(byte[] secret, byte[] salt, int iterationCount) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(secret, salt, iterationCount);
        return (KeyParameter) generator.generateDerivedParameters(256);
    }

    /**
     * The salt string is turned into bytes with the platform default charset.
     */
    public static KeyParameter generateSharedKeyForAgreement(byte[] sharedSecret) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(sharedSecret, salt.getBytes(), iterationCount);
        return (KeyParameter) generator.generateDerivedParameters(256);
    }


    /**
     * Performs a Diffie-Hellman key agreement with the given parameters and
     * derives the shared key from the resulting secret.
     *
     * @param data InitialRegistrationData holding G, P and the peer's public key
     * @return DHData with the derived key and the own public key, or null on failure
     */
    public static DHData doKeyAgreement(InitialRegistrationData data) {
        // Each value is parsed as a decimal string.
        BigInteger g = new BigInteger(data.getG());
        BigInteger p = new BigInteger(data.getP());
        BigInteger publicKeyA = new BigInteger(data.getPubKeyA());
        int bitLength = p.bitLength();

        // The first failing check is logged and control falls through to return null. P must have
        // at least 2048 bits, and G and the peer key must each lie strictly between 1 and P−1.
        // BigInteger.compareTo returns only -1, 0 or 1, so "!= 1" means "not greater than". For
        // example, G = 2 passes, while G = P−1 fails.
        if (bitLength < 2048) {
            LOGGER.error("DH failed, P minium bitlength not sattisfied. bitLength = " + bitLength);
        } else if (g.compareTo(BigInteger.ONE) != 1) {
            LOGGER.error("DH failed, G > 1 not sattisfied");
        } else if (g.compareTo(p.subtract(BigInteger.ONE)) != -1) {
            LOGGER.error("DH failed, G < P - 1 not sattisfied");
        } else if (publicKeyA.compareTo(BigInteger.ONE) != 1) {
            LOGGER.error("DH failed, PubKeyA > 1 not sattisfied");
        } else if (publicKeyA.compareTo(p.subtract(BigInteger.ONE)) != -1) {
            LOGGER.error("DH failed, PubKeyA < P - 1 not sattisfied");
        } else {
            // addProvider runs on every call and has no effect once the provider is already
            // installed.
            Security.addProvider(new BouncyCastleProvider());
            try {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH", "SC");
                keyGen.initialize(new DHParameterSpec(p, g), new SecureRandom());
                KeyPair aliceKeyPair = keyGen.generateKeyPair();
                // The shared secret is computed directly as A^x mod p from the own private
                // exponent x.
                BigInteger sharedSecret = publicKeyA.modPow(((DHPrivateKey) aliceKeyPair.getPrivate()).getX(), p);
                // The own public value y is returned as a decimal string so the peer can compute
                // the same secret.
                String pubKeyB = ((BCDHPublicKey) aliceKeyPair.getPublic()).getY().toString(10);
                // The secret's decimal text feeds the derivation. For example, a secret of 255
                // becomes the bytes of "255".
                KeyParameter parameter = CryptoUtil.generateSharedKeyForAgreement(sharedSecret.toString(10).getBytes());
                return new DHData(parameter, pubKeyB);
            } catch (Exception e) {
                LOGGER.error("doKeyAgreement failed", e);
            }
        }
        return null;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. The & 0xFF masking keeps
     * negative bytes from producing negative indices. For example, byte -1 becomes 0xFF and gives
     * "FF", and 0x1A gives "1A". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 8 random bytes yield a 16-character hex string.
     */
    public static String generateNonce() {
        byte[] nonce = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(nonce);
        return bytesToHex(nonce);
    }
}
