/*
 * Holds the string names used by the binding protocol. Of these, BindingClient uses
 * PARAM_JOSE_PARAMS, PARAM_OS and PARAM_PACKAGE_NAME to build the URL that fetches the signed
 * binding parameters.
 */
package at.prilara.bindingclient;

/**
 * Server constants for the binding protocol
 */
public class BindingConstants {

    /*
     * Params
     */

    public static final String PARAM_OS = "os";
    /**
     * BindingClient fills this query parameter with contextAdapter.getPackageName(), and PARAM_OS
     * with the fixed value "android".
     */
    public static final String PARAM_PACKAGE_NAME = "packageName";
    public static final String PARAM_APP_NAME = "appName";
    /**
     * This is a path segment, not a query key, so the parameters request goes to
     * serviceUrl/params?os=android&packageName=<package>.
     */
    public static final String PARAM_JOSE_PARAMS = "params";
    public static final String PARAM_POST_URL = "postUrl";
    public static final String PARAM_ATTESTATION_CHALLENGE = "attestationChallenge";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_RSA_LENGTH = "rsaLength";
    public static final String PARAM_CURVE_NAME = "curveName";

    /*
     * Device info
     */
    public static final String PARAM_DEVICE_INFO = "deviceInfo";

    /*
     * Implicit state
     */

    public static final String PARAM_LOGOUT_URL = "logoutUrl";
    public static final String PARAM_PREVIOUS_APP_ID = "previousAppId";
    public static final String PARAM_CURRENT_APP_ID = "currentAppId";

    /*
     * Input data
     */

    public static final String PARAM_CSR = "csr";
    public static final String PARAM_ATTESTATION_CHAIN = "attestationChain";

    /*
     * Output data
     */

    public static final String PARAM_CERTIFICATE = "certificate";
    public static final String PARAM_REVOCATION_TOKEN = "revocationToken";
}
