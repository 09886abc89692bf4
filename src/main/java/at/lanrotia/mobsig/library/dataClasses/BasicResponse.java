/*
 * Holds a Status and an optional error message; hasStatusOk is true only for Status.OK, so any
 * other value, including null, counts as not OK.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class BasicResponse {
    private Status status;
    /**
     * Stays null unless setErrorMessage is called; nothing ties it to the status.
     */
    private String errorMessage = null;

    public BasicResponse(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean hasStatusOk() {
        return status == Status.OK;
    }
}
