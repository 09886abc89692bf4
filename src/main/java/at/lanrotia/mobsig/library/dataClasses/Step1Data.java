/*
 * Holds the outcome of a first step. It is either a Status, optionally with the response text as
 * error message, or an encrypted AES value.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class Step1Data {
    private Status status = Status.OK;
    private String aes = null;
    private String ErrorMessage = null;

    public Step1Data(Status status) {
        this.status = status;
    }

    /**
     * Save Status and errorMessage
     */
    public Step1Data(Status status, String responseJsonString) {
        this.status = status;
        this.ErrorMessage = responseJsonString;
    }

    /**
     * status keeps its OK default here, so a result carrying an AES value always reports OK and
     * has no error message.
     */
    public Step1Data(String encryptedAES) {
        this.aes = encryptedAES;
    }

    /**
     * returns the Status
     * @return {@link Status}
     */
    public Status getStatus() {
        return status;
    }

    public String getAes() {
        return aes;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

}
