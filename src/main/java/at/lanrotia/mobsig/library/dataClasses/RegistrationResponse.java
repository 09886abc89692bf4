/*
 * Result of a registration call. It is either an error status, with or without a message, or
 * success with an app token, newAES, activation code and validity in seconds.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class RegistrationResponse {
    /**
     * The OK default holds for the success constructor. setStatus can change it later, and
     * setErrorMessage can add a message.
     */
    private Status status = Status.OK;
    private String AppToken = null;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    // error
    public RegistrationResponse(Status s) {
        status = s;
    }

    // error
    public RegistrationResponse(Status s, String msg) {
        // Unlike PreRegistrationResponse, the caller chooses the status that goes with the
        // message.
        status = s;
        this.errorMessage = msg;
    }

    // success
    public RegistrationResponse(String appToken, String newAES, String activationCode, int secondsValid) {
        this.AppToken = appToken;
        this.newAES = newAES;
        this.activationCode = activationCode;
        // Leaves errorMessage null.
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
