/*
 * Password reset reply that adds a tracking link string to the inherited successful and status
 * values.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSendPostTanResponse extends SL2Response {

    /**
     * Null until setTrackingLink is called.
     */
    private String m_trackingLink;

    public PwdResetSendPostTanResponse(boolean success) {
        successful = success;
    }
    public PwdResetSendPostTanResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }

    public void setTrackingLink(String aString) {m_trackingLink = aString;}
    public String getTrackingLink() { return m_trackingLink;}
}
