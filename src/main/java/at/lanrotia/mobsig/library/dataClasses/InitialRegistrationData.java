/*
 * Result of an initial registration. The error constructors set a status and optionally a message.
 * The success constructor fills sessionID, appToken, G, P and PubKeyA and keeps the default OK
 * status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class InitialRegistrationData {
    /**
     * Defaults to OK, so only the error constructors change it; there is no setter.
     */
    private Status status = Status.OK;
    private String sessionID = null;
    private String appToken = null;
    private String G = null;
    private String P = null;
    private String PubKeyA = null;
    private String ErrorMessage = null;

    // error
    public InitialRegistrationData(Status s) {
        status = s;
    }

    // error with message
    public InitialRegistrationData(Status s, String errorMsg) {
        status = s;
        // The message stays null in the other constructors, so getErrorMessage returns null unless
        // this constructor was used.
        ErrorMessage = errorMsg;
    }

    // success
    public InitialRegistrationData(String sessionID, String appToken, String G, String P, String PubKeyA) {
        this.sessionID = sessionID;
        this.appToken = appToken;
        this.G = G;
        this.P = P;
        this.PubKeyA = PubKeyA;
    }

    public Status getStatus() {return status;}
    public String getSessionID() {return sessionID;}
    public String getAppToken() {return appToken;}
    public String getG() {return G;}
    public String getP() {return P;}
    public String getPubKeyA() {return PubKeyA;}
    public String getErrorMessage() {return ErrorMessage;}
}
