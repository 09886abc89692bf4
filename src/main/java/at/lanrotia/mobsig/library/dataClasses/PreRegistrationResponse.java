/*
 * Result of a pre-registration call. It is one of three things: a plain error status, an error
 * carrying a message for the user, or success with an app token, newAES, activation code and
 * validity in seconds.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PreRegistrationResponse {
    private Status status = Status.OK;
    private String AppToken = null;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    // error
    public PreRegistrationResponse(Status s) {
        status = s;
    }

    // error with user displayable message
    public PreRegistrationResponse(String msg) {
        // A String argument always selects ERROR_WITH_USER_MESSAGE. A bare null argument is
        // ambiguous between the first two constructors and does not compile without a cast.
        status = Status.ERROR_WITH_USER_MESSAGE;
        errorMessage = msg;
    }

    // success
    public PreRegistrationResponse(String appToken, String newAES, String activationCode, int secondsValid) {
        this.AppToken = appToken;
        this.newAES = newAES;
        this.activationCode = activationCode;
        // The status stays at its OK default.
        this.secondsValid = secondsValid;
    }

    public Status  getStatus() {return(status);}
    public void setStatus(Status status){ this.status = status;}
    public String  getAppToken() {return(AppToken);}
    public String  getNewAES() {return(newAES);}
    public String getActivationCode() {return activationCode;}
    public int getSecondsValid() {return secondsValid;}
    public String getErrorMessage() {return errorMessage;}
    public void setErrorMessage(String msg) {errorMessage = msg;}
}
