package at.prilara.oegvat.openid;

/**
 * Represents the actions the various screens of an EidProcess allows
 */
public enum EidProcessAction {
    /**
     * Stop and abort the auth process.
     */
    STOP("stopAuthProcess"),
    /**
     * Proceed with eID.
     */
    USE_EID("useeID"),
    /**
     * Proceed with eIDAS.
     */
    USE_EIDAS("useeIDAS"),
    USE_MOBILESIG("usemobileSig"),
    USE_BINDING_AUTH("useBindingAuth"),
    /**
     * Respond with a signed challenge
     */
    CHALLENGE_RESPONSE("challengeResponse"),
    CONFIRM("confirm");

    /**
     * Matched case-insensitively against the server's action list. It is also used as the POST
     * parameter key.
     */
    public final String jsonName;

    EidProcessAction(String jsonName) {
        this.jsonName = jsonName;
    }

    public String getJsonName() {
        return jsonName;
    }
}
