/*
 * Result of an eID status request. The error constructor sets only the status. The success
 * constructor sets newAES, eidStatus, techId and pollingId, and setContent attaches parsed
 * EidStatusData.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class EidStatusResponse {

    public Status status = Status.OK;
    public String newAES = null;
    /**
     * Stays -1 when the object is built through the error constructor.
     */
    public int eidStatus = -1;
    public String pollingId = "";
    private EidStatusData statusData = null;
    public String techId;

    // error
    public EidStatusResponse(Status status) {
        this.status = status;
    }

    // success
    public EidStatusResponse(String newAES, int eidStatus, String techId, String pollingId) {
        this.newAES = newAES;
        this.eidStatus = eidStatus;
        this.techId = techId;
        this.pollingId = pollingId;
    }

    public void setContent(String content) {
        statusData = new EidStatusData();
        // On a parse failure the partly filled object is dropped, so getStatusData returns null.
        // Each call replaces any earlier data.
        if(!statusData.parse(content)) {
            statusData = null;
        }
    }

    public EidStatusData getStatusData() {
        return statusData;
    }

    public Status getStatus() {
        return status;
    }

    public String getNewAes() {
        return newAES;
    }

    public String getPollingId() {
        return pollingId;
    }
}
