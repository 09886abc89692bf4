/*
 * Password reset reply that adds a polling id string to the inherited successful and status
 * values. The id stays null until it is set.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetSetPwdResponse extends SL2Response {

    private String m_PollingId = null;

    public PwdResetSetPwdResponse(boolean success) {
        successful = success;
    }
    public PwdResetSetPwdResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }

    public void setPollingId(String aString) {m_PollingId = aString;}
    public String getPollingId() { return m_PollingId;}
}
