/*
 * Finished-state reply for a password reset. It adds a numeric reset state and a state-issue flag,
 * both parsed from text, to the inherited successful and status values.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetFinishedResponse extends SL2Response {

    private int m_PwdResetState = -1;
    private boolean m_StateIssue = false;


    public PwdResetFinishedResponse(boolean success) {
        successful = success;
    }
    public PwdResetFinishedResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }

    public void setPwdResetStatus(String aString) {
        // The value is reset to -1 first, so null or empty input reports -1. Non-numeric text
        // throws NumberFormatException.
        m_PwdResetState = -1;
        if(aString!= null && !aString.isEmpty()) {
            m_PwdResetState = Integer.parseInt(aString);
        }
    }
    public int getPwdResetStatus() {return m_PwdResetState;}

    public void setStateIssue(String aString) {
        m_StateIssue = false;
        if(aString!= null && !aString.isEmpty()) {
            // Only a value that parses to 1 sets the flag, so "01" counts while "2" does not.
            // Non-numeric text throws.
            if(1 == Integer.parseInt(aString)) {
                m_StateIssue = true;
            }
        }
    }

    public boolean getStateIssue() {return m_StateIssue;}
}
