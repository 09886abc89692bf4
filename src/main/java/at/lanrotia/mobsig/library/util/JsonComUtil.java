/*
 * Wraps a request in a signed-then-encrypted JOSE envelope, posts it to the server for a given
 * usage, and unwraps the reply in reverse order. sendToServer signs with an Android keystore key
 * (signData) and encrypts the resulting JWS to the server's encryption certificate (encryptData).
 * It then posts through LanroTiaClient, decrypts the reply JWE with another keystore key
 * (decryptData) and verifies the inner JWS against the server's signature certificate
 * (verifyData). The usage string picks the URL and both server certificates. Each helper logs and
 * returns null on failure and sendToServer stops at the first null, so success is true only when
 * every step succeeds.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.jws.JoseAlg;
import at.lanrotia.mobsig.library.jws.JweEncryption;
import at.lanrotia.mobsig.library.jws.JwsSignature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class JsonComUtil {

    /**
     * Base64 text of the DER X.509 certificate used to verify reply signatures for usages outside
     * the production pair when getTestCertificate falls back to it; the embedded newlines are part
     * of the string handed to the decoder.
     */
    private static final String TEST_SERVER_SIGCERT =
            "MIIFTzCCAzegAwIBAgIELh8o6TANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n"
                    +
                    "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n"
                    +
                    "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n"
                    +
                    "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUwMzA3\n"
                    +
                    "WhcNMjUwODA1MTUwMzA3WjCBxTELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n"
                    +
                    "c3QgR21iSDErMCkGA1UEAwwiTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IFNpZ25h\n"
                    +
                    "dHVyZTEXMBUGA1UEBAwOVGVzdCBTaWduYXR1cmUxHDAaBgNVBCoME01vYlNpZ1Nl\n"
                    +
                    "cnZlciBUYW5BcHAxFTATBgNVBAUTDDQwNTM0MzMzMjI4NDETMBEGA1UECAwKU29t\n"
                    +
                    "ZS1TdGF0ZTEPMA0GA1UEBwwGVmllbm5hMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\n"
                    +
                    "QgAEwDHFcQZ5lfi4Ttm2EbbgGZY123bC6Co1+B0/l6vgeSgKGAe8h0K96MqAmU8Y\n"
                    +
                    "4bobE4kk2a5yrrbqqS+DKmQtGaOCAUgwggFEMHQGCCsGAQUFBwEBBGgwZjA7Bggr\n"
                    +
                    "BgEFBQcwAoYvaHR0cDovL3d3dy5hLXRydXN0LmF0L2NlcnRzL2Etc2lnbi1saWdo\n"
                    +
                    "dC0wNy5jcnQwJwYIKwYBBQUHMAGGG2h0dHA6Ly9vY3NwLmEtdHJ1c3QuYXQvb2Nz\n"
                    +
                    "cDATBgNVHSMEDDAKgAhJR5gaEQC10jARBgNVHQ4ECgQITHb5FEC0olMwDgYDVR0P\n"
                    +
                    "AQH/BAQDAgSwMAkGA1UdEwQCMAAwTQYDVR0gBEYwRDBCBgYqKAARAQkwODA2Bggr\n"
                    +
                    "BgEFBQcCARYqaHR0cDovL3d3dy5hLXRydXN0LmF0L2RvY3MvY3AvYS1zaWduLWxp\n"
                    +
                    "Z2h0MDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly9jcmwuYS10cnVzdC5hdC9jcmwv\n"
                    +
                    "YS1zaWduLWxpZ2h0LTA3MA0GCSqGSIb3DQEBCwUAA4ICAQAlrD73KH0ySpRceDRY\n"
                    +
                    "yJ9RkyPL04DP9BdjPAFuHtN7AcXjYN10l+raPtXX50FHgHi0EIchj2O5wJt4AN4v\n"
                    +
                    "5PHsowJ0oK0xsnJHy4OjvF9pKsmIOSBZFwemAukbriICAGpRRdvIwfT5j+Tcbv2i\n"
                    +
                    "BNRAdOt+WZQwGf9BDsVsJT908p/Bh5N7Koh6QboZnlXQuUhaKlkrZYYzvNomU2EP\n"
                    +
                    "x+kqL3nwCfgZD88AqNrANmMgcR4dEt4vHW0WhB/4ZYIa0REWbX2/T2k+sW+XiZfP\n"
                    +
                    "PTjKhByAmlxc2xwoaH8u8Rbwz9Em40N8ZViF44AxH+tliY3JTsxRBso/Ql5QtT0j\n"
                    +
                    "by8qmX7NoltPoHbR/CHHDZhu/lFDrfWPIfj30BjgacpkXLCWjZV03qMG5SatsEhP\n"
                    +
                    "vREp5g7o197EEsnK6zZBI9cm67/HeT5zSlKJ4kt2MdtypCvN7/G0WgxnWESusVYY\n"
                    +
                    "KmeUzDsutDFLbIoWQwHw15rggJK0A37P+etras1neogHGItDYPDu47gsgjWCrmi4\n"
                    +
                    "BRnAHsKgqza7D1bQSfoZWMnrvk30Eol6qo2cZkbvyI/4SJFR0Q3GfF9xAu7bAx3R\n"
                    +
                    "ZlgRKKnrx9X9XiEgRKwHGdruZ1v2XeAsKHOFtnX/4AJqx9E7d7IIk7Tnxbi9aOfg\n"
                    + "c0ow9/3wCc37k3xk6TdKL2H/Dg==";
    /**
     * Same encoding as the signature constant, but its public key is the one requests are
     * encrypted to for usages outside the production pair, unless a configured test certificate
     * replaces it.
     */
    private static final String TEST_SERVER_ENCCERT =
            "MIIFPDCCAySgAwIBAgIELBGfuzANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n"
                    +
                    "QVQxSDBGBgNVBAoMP0EtVHJ1c3QgR2VzLiBmLiBTaWNoZXJoZWl0c3N5c3RlbWUg\n"
                    +
                    "aW0gZWxla3RyLiBEYXRlbnZlcmtlaHIgR21iSDEYMBYGA1UECwwPYS1zaWduLWxp\n"
                    +
                    "Z2h0LTA3MRgwFgYDVQQDDA9hLXNpZ24tbGlnaHQtMDcwHhcNMjAwODA1MTUxMDE2\n"
                    +
                    "WhcNMjUwODA1MTUxMDE2WjCBsjELMAkGA1UEBhMCQVQxFTATBgNVBAoMDEEtVHJ1\n"
                    +
                    "c3QgR21iSDEsMCoGA1UEAwwjTW9iU2lnU2VydmVyIFRhbkFwcCBUZXN0IEVuY3J5\n"
                    +
                    "cHRpb24xGDAWBgNVBAQMD1Rlc3QgRW5jcnlwdGlvbjEcMBoGA1UEKgwTTW9iU2ln\n"
                    +
                    "U2VydmVyIFRhbkFwcDEVMBMGA1UEBRMMNjIwNzU4MDI4MzQzMQ8wDQYDVQQIDAZW\n"
                    +
                    "aWVubmEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATyK1ACyZOtGdc6mep0YMH1\n"
                    +
                    "ToUHlQOuS1xcay7ZU4WuLroBoBMkYbx2gc01n0rVqPkRrasSX0XpfPN0C5ieWUSP\n"
                    +
                    "o4IBSDCCAUQwdAYIKwYBBQUHAQEEaDBmMDsGCCsGAQUFBzAChi9odHRwOi8vd3d3\n"
                    +
                    "LmEtdHJ1c3QuYXQvY2VydHMvYS1zaWduLWxpZ2h0LTA3LmNydDAnBggrBgEFBQcw\n"
                    +
                    "AYYbaHR0cDovL29jc3AuYS10cnVzdC5hdC9vY3NwMBMGA1UdIwQMMAqACElHmBoR\n"
                    +
                    "ALXSMBEGA1UdDgQKBAhHe6sCmL1C0DAOBgNVHQ8BAf8EBAMCBLAwCQYDVR0TBAIw\n"
                    +
                    "ADBNBgNVHSAERjBEMEIGBiooABEBCTA4MDYGCCsGAQUFBwIBFipodHRwOi8vd3d3\n"
                    +
                    "LmEtdHJ1c3QuYXQvZG9jcy9jcC9hLXNpZ24tbGlnaHQwOgYDVR0fBDMwMTAvoC2g\n"
                    +
                    "K4YpaHR0cDovL2NybC5hLXRydXN0LmF0L2NybC9hLXNpZ24tbGlnaHQtMDcwDQYJ\n"
                    +
                    "KoZIhvcNAQELBQADggIBAFQ1ncrjYZ91Btv1dQhw3lEZwm8yCbCRXB2BpPU2nJSG\n"
                    +
                    "BDNOee55M6DSRcvNdtfwJFPGgcFnpANGjmNociKzHJNxsxg5mxaspnwQOucHDOpf\n"
                    +
                    "oael2YQVrrHz2LP+uajVrU03aBJbtP13pvAFSefK8CLkCwSDOIowHL8PeIbeODIz\n"
                    +
                    "ypcZKAYTvrKmwOQyPHY3GVXiHVvQZsd30DuGjJsnm2pp9jsTM7aiTBW4jrMSiF4q\n"
                    +
                    "aoP/fjebSbQZgp3oGS4ZGuEJR1lIgrbK7KU4LzHqf9oY1d4HnWrqil0wRaNIX21v\n"
                    +
                    "z2rjhmuNY/W6B7EyqgIFQmiky78i5u/T4mjCXK/g6eWFsSJcXhOqN+z2DRsr5L2U\n"
                    +
                    "q09L6idQfmOwfCIDT9lnXRInnJFZzP2jeZgngzhSEegW24e/5HbhQsA7pd7B5rDu\n"
                    + "vzQQ5mx84IjOJF8kS5946bBe7HXybrJxzAOwRpQfD94f8nqIA79bUTXyyCZSoZ0u\n"
                    + "ioYTXJgcalgSMWnWgxxUiP05M/k5vCVODAQpqVAhq6NEci1uihYjFCSGdM4/HC6X\n"
                    + "lc1gstxrhh0LhqiM8Hd0Bhq/5AqmS9MGV/wIK+ad/GiUOwEjg7qjVODYNGZahhue\n"
                    + "TslDzrDq+lH9BGhXQ2iCqLkeZtnzkqD1uUWRRNMzHyVqxSi/O0TjYmjcxIKYLlZn";
    private static final String PROD_SERVER_SIGCERT = "missing";
    private static final String PROD_SERVER_ENCCERT = "missing";
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonComUtil.class);

    /**
     * Serializes the command with toString and hands the text to the String overload, so both
     * entry points share one pipeline.
     */
    public static JsonComResponse sendToServer(Context context, String usage, BaseCommand command)
    {
        String cmd = command.toString();

        // A null or empty serialization sends nothing and returns a fresh JsonComResponse without
        // touching its fields.
        if (cmd == null || cmd.isEmpty())
        {
            LOGGER.error("error convert BaseCommand to string");
            return new JsonComResponse();
        }

        return sendToServer(context, usage, cmd);
    }

    /**
     * Signing must come before encryption because the server receives a JWE whose plaintext is the
     * JWS; the reply is unwrapped in the opposite order, decrypt first and then verify.
     */
    public static JsonComResponse sendToServer(Context context, String usage, String data)
    {
        JsonComResponse ret = new JsonComResponse();
        // success starts false so that every early return reports failure; only the assignment
        // after verification sets it true.
        ret.success = false;
        String signedData = signData(data);
        if (signedData == null)
            return ret;

        String encryptedData = encryptData(signedData, usage);
        if (encryptedData == null)
            return ret;

        // The URL comes from SignatureServerConfig for this usage; a null response or one whose
        // isOk is false skips the whole decode block, leaving success false and response unset
        // here.
        ServerResponse serverResponse = LanroTiaClient.getInstance().postJsonData(context, SignatureServerConfig.getJsonUsageURL(usage), encryptedData);
        if (serverResponse != null && serverResponse.isOk())
        {
            // decrypt
            String decryptedResponse = decryptData(serverResponse.getResponse());
            if (decryptedResponse == null)
                return ret;

            // verify signature
            // The response is set only to a verified payload, or to null when verification fails.
            ret.response = verifyData(decryptedResponse, usage);
            if (ret.response == null)
                return ret;

            ret.success = true;
        }

        return ret;
    }

    /**
     * Loads the usage's signature certificate, parses the decrypted text as a JWS, checks its
     * signature with that certificate and returns the payload only if both parse and verify
     * succeed; any exception is logged and yields null.
     */
    private static String verifyData(String data, String usage)
    {
        try
        {
            X509Certificate serverSigCert = GetServerSigCert(usage);
            // A certificate that failed to load has already been logged by GetServerSigCert, so
            // this returns null without another message.
            if (serverSigCert == null)
                return null;

            JwsSignature jwsResponse = new JwsSignature();
            if (!jwsResponse.parse(data))
            {
                LOGGER.error("error parse response jws");
                return null;
            }

            if (!jwsResponse.verify(serverSigCert))
            {
                LOGGER.error("error verify response jws signature");
                return null;
            }

            return jwsResponse.payload;
        }
        catch (Exception ex)
        {
            LOGGER.error("exception in verifyData", ex);
        }

        return null;
    }

    /**
     * Unwraps a hybrid JWE: the RSA-encrypted content key is decrypted with the private key under
     * the keystore alias for JSON encryption, then that key decrypts the content, which is
     * returned as UTF-8 text. Any null step or exception yields null.
     */
    private static String decryptData(String data)
    {
        try
        {
            // decrypt with jwe
            JweEncryption jweCommand = new JweEncryption();
            if (!jweCommand.parse(data))
            {
                LOGGER.error("error parse encrypted data");
                return null;
            }

            // These bytes are the wrapped content key, not the message body; they go to the RSA
            // cipher below, and its output becomes the key for decryptWithkey.
            byte[] encryptedData = jweCommand.getDataToDecrypt();
            if (encryptedData == null)
            {
                LOGGER.error("error data to decrypt is null");
                return null;
            }

            // The cipher transformation follows the header alg: RSA_OAEP_256 selects OAEP with
            // SHA-256, RSA_OAEP selects OAEP with SHA-1, and any other value falls back to PKCS#1
            // v1.5 padding. For example, alg RSA_OAEP gives "RSA/ECB/OAEPWithSHA-1AndMGF1Padding".
            String cipherInstance =
                    JoseAlg.RSA_OAEP_256 == jweCommand.getAlg()
                            ? "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
                            : JoseAlg.RSA_OAEP == jweCommand.getAlg()
                            ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
                            : "RSA/ECB/PKCS1Padding";
            byte[] decryptedKey = KeystoreUtil.decryptWithKeystore("JsonEncryptionKey", encryptedData, cipherInstance);
            if (decryptedKey == null)
            {
                LOGGER.error("error decrypted key is null");
                return null;
            }

            byte[] decryptedData = jweCommand.decryptWithkey(decryptedKey);
            if (decryptedData == null)
            {
                LOGGER.error("error jew decrypted result is null");
                return null;
            }

            return new String(decryptedData, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            LOGGER.error("exception in jwe", ex);
        }
        return null;
    }

    /**
     * Builds a JWE addressed to the usage's encryption certificate with the signed text as
     * plaintext and returns its toString serialization, which is the body sendToServer posts; a
     * false result from encrypt or an exception gives null.
     */
    private static String encryptData(String data, String usage)
    {
        try
        {
            // encrypt with jwe
            X509Certificate serverEncCert = GetServerEncCert(usage);
            JweEncryption jweCommand = new JweEncryption();
            if (jweCommand.encrypt(data, serverEncCert))
            {
                return jweCommand.toString();
            }
            else
            {
                LOGGER.error("error encrypt data for server");
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("exception in jwe", ex);
        }

        return null;
    }

    /**
     * Fills in the protected header (RS256, key id "signingkey") and the payload first, because
     * under JWS the signing input is built from the encoded header and payload. Those bytes are
     * signed by the keystore key under the JSON signature alias, and the signature is attached
     * before getSignedData serializes the whole token.
     */
    private static String signData(String data)
    {
        try
        {
            // sign with jws
            JwsSignature jwsCommand = new JwsSignature();
            jwsCommand.protectedHeader.alg = JoseAlg.RS256;
            jwsCommand.protectedHeader.kid = "signingkey";
            jwsCommand.payload = data;
            byte[] signature = KeystoreUtil.signWithKey("JsonSignatureKey", jwsCommand.getToBeSigned());
            jwsCommand.setSignature(signature);
            String signedData = jwsCommand.getSignedData();
            // A null or empty serialization counts as failure, so sendToServer never encrypts an
            // empty string.
            if (signedData != null && !signedData.isEmpty())
            {
                return signedData;
            }
            else
            {
                LOGGER.error("error signed data is empty");
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("exception in jws", ex);
        }

        return null;
    }

    /**
     * Chooses the Base64 certificate text by usage, decodes it and parses it as X.509. The two
     * production names are matched case-insensitively, so "Automatic" takes the production branch;
     * any other usage goes through getTestCertificate with the embedded encryption constant.
     */
    private static X509Certificate GetServerEncCert(String usage)
    {
        try
        {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] cert = usage.equalsIgnoreCase("handy-signatur.at") ||
                            usage.equalsIgnoreCase("automatic")
                    ? Base64.decode(PROD_SERVER_ENCCERT)
                    : Base64.decode(getTestCertificate(usage, TEST_SERVER_ENCCERT));
            return (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(cert));
        }
        catch (Exception e)
        {
            // Decode or parse failures land here, as does a null usage, whose equalsIgnoreCase
            // call throws; all of them return null.
            LOGGER.error("error loading server enc cert", e);
        }
        return null;
    }

    /**
     * Same selection as GetServerEncCert but with the signature constants; verifyData uses the
     * result to check reply signatures.
     */
    private static X509Certificate GetServerSigCert(String usage)
    {
        try
        {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] cert = usage.equalsIgnoreCase("handy-signatur.at") ||
                            usage.equalsIgnoreCase("automatic")
                            ? Base64.decode(PROD_SERVER_SIGCERT)
                            : Base64.decode(getTestCertificate(usage, TEST_SERVER_SIGCERT));
            return (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(cert));
        }
        catch (Exception e)
        {
            LOGGER.error("error loading server sig cert", e);
        }
        return null;
    }

    /**
     * For the test environment with the setting of SignatureServerConfig given, the certificate of
     * the server the setting names (its one key both signs and decrypts); else the embedded one.
     */
    private static String getTestCertificate(String usage, String embedded)
    {
        String configured = SignatureServerConfig.getTestServerCertificate();
        // Unlike the case-insensitive production check, this comparison is exact: with a
        // configured certificate present but usage differing in case from TEST_ENVIRONMENT, the
        // embedded constant is returned, and a null configured value always falls back to it.
        return configured != null && usage.equals(SignatureServerConfig.TEST_ENVIRONMENT) ? configured : embedded;
    }
}
