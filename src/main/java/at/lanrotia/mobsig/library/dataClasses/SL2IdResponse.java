/*
 * Extends SL2Response with a pollingId that stays null until set. The one-argument constructor
 * derives status from the flag (OK or FAILURE), while the two-argument one takes it as given, for
 * example (false, NETWORK_ERROR).
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * Result of a call whose answer is a polling id.
 */
public class SL2IdResponse extends SL2Response {
    private String pollingId = null;

    public SL2IdResponse(boolean success) {
        successful = success;
        status = success ? Status.OK : Status.FAILURE;
    }

    public SL2IdResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }

    public String getPollingId() {
        return pollingId;
    }

    public void setPollingId(String pollingId) {
        this.pollingId = pollingId;
    }
}
