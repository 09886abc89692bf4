/*
 * Builds the URLs and returns the verification key for the signature service, chosen by a
 * server-config key naming one of three environments. Every URL method starts from getServer,
 * which maps the key to a base URL, and then appends a fixed path, site and query. Unknown keys
 * fall back to PRODUKTIV_SERVER with a warning. For TEST_ENVIRONMENT, the system properties
 * SETTING_SERVER and SETTING_CERTIFICATE redirect the base URL and replace the built-in key with
 * the certificate's public key. The class holds no state.
 */
package at.lanrotia.mobsig.library.constants;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

public class SignatureServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureServerConfig.class);

    /**
     * Both prefixes end in "/" because site names are appended directly after them.
     */
    private static final String ACTIVATION_PATH = "WebTanApp/";
    private static final String USAGE_PATH      = "WebTanApp/";

    private static final String ACTIVATION_START_SITE   = "AppAktivierungStart.ashx";
    private static final String ACTIVATION_COMMAND_SITE = "AppAktivierungCommand.ashx";
    private static final String USAGE_SITE              = "TanApp.ashx";
    private static final String USAGE_JSON_SITE         = "JsonHsInterface.ashx";
    /**
     * Ends with the query parameter name, so getPollingURL appends the polling id straight after
     * it.
     */
    private static final String POLLING_SITE            = "TanAppPolling.ashx?pollingid=";

    /**
     * Both are relative to the server base. getServerInfoURL uses the JSON file for one key and
     * the HTML file for the other two known keys.
     */
    private static final String SERVER_CONFIG_JSON = "mobile/app/android/config.json";
    private static final String SERVER_CONFIG_HTML = "mobile/app/android/config.html";

    private static final String TEST_SERVER             = "https://test1.signing.example/";
    private static final String ABNAHME_SERVER          = "https://acceptance.signing.example/";
    private static final String PRODUKTIV_SERVER        = "https://api.signing.example/";

    private static final String TEST_BROWSER_PATH       = "https://test1.signing.example/mobile/TanAppUpgrade/Default.aspx";
    private static final String ABNAHME_BROWSER_PATH    = "https://acceptance.signing.example/mobile/TanAppUpgrade/Default.aspx";
    private static final String PRODUKTIV_BROWSER_PATH  = "https://app.mobilesign.example";

    /**
     * Setting (system property) that points the test environment at another server, e.g. a local
     * stand-in: its base URL ending in "/". SETTING_CERTIFICATE then gives that server's
     * certificate (Base64 DER); its key verifies the replies, and TLS trusts it.
     */
    public static final String SETTING_SERVER = "lanrotia.server";
    public static final String SETTING_CERTIFICATE = "lanrotia.server.cert";
    /**
     * The server key of the test environment, the one the setting redirects.
     */
    public static final String TEST_ENVIRONMENT = "test1.a-trust.at";

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private SignatureServerConfig() { }

    /**
     * Example: for TEST_ENVIRONMENT with no SETTING_SERVER property, the result is TEST_SERVER +
     * USAGE_PATH + USAGE_SITE.
     */
    public static String getUsageURL(String serverConfig) {
        return getServer(serverConfig) + USAGE_PATH + USAGE_SITE;
    }

    public static String getJsonUsageURL(String serverConfig) {
        return getServer(serverConfig) + USAGE_PATH + USAGE_JSON_SITE;
    }

    /**
     * sid is appended unencoded, and a null sid becomes the text "null".
     */
    public static String getPollingURL(String serverConfig, String sid) {
        return getServer(serverConfig) + USAGE_PATH + POLLING_SITE + sid;
    }

    public static String getUsageURL(String serverConfig, String sid) {
        return getUsageURL(serverConfig) + "?sid=" + sid;
    }

    public static String getActivationStep0URL(String serverConfig) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_START_SITE;
    }

    public static String getActivationStep1URL(String serverConfig, String sid) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_COMMAND_SITE + "?step=1&sid=" + sid;
    }

    public static String getActivationStep2URL(String serverConfig, String sid) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_COMMAND_SITE + "?step=2&sid=" + sid;
    }

    /**
     * Status query at step 16, sent without a sid.
     */
    public static String getActivationStatusURL(String serverConfig) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_COMMAND_SITE + "?step=16";
    }

    public static String getActivationCodeURL(String serverConfig) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_COMMAND_SITE;
    }

    /**
     * General form of the step URLs: step 1 with sid "x" gives the same string as
     * getActivationStep1URL(serverConfig, "x").
     */
    public static String getActivationStepURL(String serverConfig, String sid, int step) {
        return getServer(serverConfig) + ACTIVATION_PATH + ACTIVATION_COMMAND_SITE + "?step=" + step + "&sid=" + sid;
    }

    /**
     * Unlike getServer, the test key here ignores SETTING_SERVER and always maps to
     * TEST_BROWSER_PATH.
     */
    public static String getBrowserURL(String serverConfig) {
        String url;

        switch (serverConfig) {
            case "test1.a-trust.at":
                url = TEST_BROWSER_PATH;
                break;

            case "hs-abnahme.a-trust.at":
                url = ABNAHME_BROWSER_PATH;
                break;

            case "handy-signatur.at":
                url = PRODUKTIV_BROWSER_PATH;
                break;

            default:
                LOGGER.warn("unknown server using " + PRODUKTIV_BROWSER_PATH);
                url = PRODUKTIV_BROWSER_PATH;
        }

        return url;
    }

    private static String getServer(String serverConfig) {
        String server;

        // A switch on a null String throws NullPointerException, so every public URL method needs
        // a non-null key.
        switch (serverConfig) {
            case TEST_ENVIRONMENT:
                // The setting replaces the base URL only for the test key. It must end in "/"
                // because paths are appended without a separator.
                server = System.getProperty(SETTING_SERVER, TEST_SERVER);
                break;

            case "hs-abnahme.a-trust.at":
                server = ABNAHME_SERVER;
                break;

            case "handy-signatur.at":
                server = PRODUKTIV_SERVER;
                break;

            default:
                LOGGER.warn("No server configured, using " + PRODUKTIV_SERVER);
                server = PRODUKTIV_SERVER;
        }

        return server;
    }

    /**
     * Unknown keys yield an empty string here rather than the fallback server the other URL
     * methods use.
     */
    public static String getServerInfoURL(String serverConfig) {
        String url;

        switch (serverConfig) {
            case "test1.a-trust.at":
            case "hs-abnahme.a-trust.at":
                url = getServer(serverConfig) + SERVER_CONFIG_HTML;
                break;

            case "handy-signatur.at":
                url = getServer(serverConfig) + SERVER_CONFIG_JSON;
                break;

            default:
                LOGGER.error("unknown server");
                url = "";
        }

        return url;
    }

    /**
     * Returns the decoded key bytes for the environment. Unknown keys get the same Base64 text as
     * the key whose server is PRODUKTIV_SERVER.
     */
    public static byte[] getPublicSigningKey(String serverConfig) {
        String base64String;

        switch (serverConfig) {
            case TEST_ENVIRONMENT:
                // Non-null only when both system properties are set; the certificate's key then
                // takes the place of the built-in one.
                if (getTestServerCertificate() != null) {
                    return getTestServerPublicKey();
                }
                base64String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwxKVSQpk+7MY89z82f63I0QdBrzw93PLs9FCfUSWTSLJANEdkI3bQ33veyklMdP+15p+BSEGAGxksZ3udBdcHw==";
                break;

            case "hs-abnahme.a-trust.at":
                base64String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwxKVSQpk+7MY89z82f63I0QdBrzw93PLs9FCfUSWTSLJANEdkI3bQ33veyklMdP+15p+BSEGAGxksZ3udBdcHw==";
                break;

            case "handy-signatur.at":
                base64String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqhcghc/0tFi6npdRVUFFIzaJzIF4hLkkHB8T/QxaCziErr3uJKAC0HDlmAzfHvAHg4WKz6rKhoraVctNyHXxNg==";
                break;

            default:
                base64String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqhcghc/0tFi6npdRVUFFIzaJzIF4hLkkHB8T/QxaCziErr3uJKAC0HDlmAzfHvAHg4WKz6rKhoraVctNyHXxNg==";
        }

        // Each call decodes the text afresh, so every caller receives a new array.
        return Base64.decode(base64String);
    }

    /**
     * The certificate given by SETTING_CERTIFICATE, or null when the setting is absent.
     */
    public static String getTestServerCertificate() {
        // SETTING_CERTIFICATE is read only when SETTING_SERVER is set, so a certificate property
        // on its own has no effect. A server property without a certificate yields null, and the
        // built-in key is used.
        return System.getProperty(SETTING_SERVER) == null ? null : System.getProperty(SETTING_CERTIFICATE);
    }

    /**
     * Parses the Base64 DER certificate as X.509 and returns its public key's standard encoded
     * form. A malformed certificate surfaces as an IllegalStateException wrapping the
     * CertificateException.
     */
    private static byte[] getTestServerPublicKey() {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(getTestServerCertificate()))).getPublicKey().getEncoded();
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }
}
