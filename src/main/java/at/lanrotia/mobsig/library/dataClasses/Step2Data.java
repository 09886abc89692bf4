/*
 * Holds the outcome of a second step. It is either a Status with optional response text, or a new
 * AES value with an activation code and a validity period in seconds, in which case status stays
 * at its OK default.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step2Data {
    private Status status = Status.OK;
    private String newAES = null;
    private String activationCode = null;
    private int secondsValid = 0;
    private String errorMessage;

    public Step2Data(Status status){
        this.status = status;
    }

    public Step2Data(Status status, String responseJsonString){
        this.status = status;
        this.errorMessage = responseJsonString;
    }

    /**
     * Stores the given values; sec_valid is parsed as an integer
     */
    public Step2Data(String aes, String activation_code, String sec_valid){
        this.newAES = aes;
        this.activationCode = activation_code;
        // parseInt throws NumberFormatException for null or non-numeric text such as "30s", so no
        // object is built from such a value. "120" gives 120.
        this.secondsValid = Integer.parseInt(sec_valid);
   }


    public Status getStatus() {
        return status;
    }

    public String getNewAES() {
        return newAES;
    }

    public int getSecondsValid() {
        return secondsValid;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
