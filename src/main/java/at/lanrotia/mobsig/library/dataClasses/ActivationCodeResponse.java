/*
 * Carries an activation code, its validity in seconds, and the inherited newAES value that the
 * three-argument constructor fills in.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class ActivationCodeResponse extends KeyResponse {
    private String activationCode;
    private int secondsValid = 0;

    public ActivationCodeResponse() {
    }

    public ActivationCodeResponse(String newAES, String activationCode, String secondsValid) {
        this.newAES = newAES;
        this.activationCode = activationCode;
        // Null or non-numeric text throws NumberFormatException here. The no-argument constructor
        // leaves the value at 0.
        this.secondsValid = Integer.parseInt(secondsValid);
    }

    public String getActivationCode() {return activationCode;}

    public int getSecondsValid() {return secondsValid;}
}
