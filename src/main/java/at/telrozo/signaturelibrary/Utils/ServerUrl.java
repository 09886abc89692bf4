package at.telrozo.signaturelibrary.Utils;

public class ServerUrl {

    /**
     * Defines the URL to the A-Trust Security Layer 2 service for
     * the test environment.
     */
    public static final String TEST = "https://test1.a-trust.at/securitylayer2";

    /**
     * Defines the URL to the A-Trust Security Layer 2 test service used for
     * automatic signatures.
     */
    public static final String AUTOMATIC = "https://test1.a-trust.at/securitylayer2";

    /**
     * Defines the URL to the A-Trust Security Layer 2 service for
     * the acceptance environment.
     */
    public static final String ACCEPTANCE = "https://hs-abnahme.a-trust.at/securitylayer2";

    /**
     * Live Security Layer 2 endpoint; requests here produce legally valid signatures.
     */
    public static final String PRODUCTION = "https://handy-signatur.at/securitylayer2";

}
