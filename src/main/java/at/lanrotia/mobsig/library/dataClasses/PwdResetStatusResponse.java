/*
 * Password reset status reply. Beside the inherited successful and status values, it holds a
 * numeric reset status, an electronic delivery number and several text values, all set after
 * construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStatusResponse extends SL2Response {

    /**
     * Reads as 0 until setPwdResetStatus runs.
     */
    private int m_status;
    private String m_lockedUntil = null;
    private String m_Session = null;
    private int m_ElectronicDelivery = 0;
    private String m_ResetCodeDT = null;
    private String m_FirstFactorId = null;

    public PwdResetStatusResponse(boolean success) {
        successful = success;
    }
    public PwdResetStatusResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }

    /**
     * Unlike setElectronicDelivery there is no empty check, so null, empty or non-numeric text
     * throws NumberFormatException.
     */
    public void setPwdResetStatus(String aString) {m_status = Integer.parseInt(aString);}
    public int getPwdResetStatus() {return m_status;}

    public void setElectronicDelivery(String aString) {
        if(aString!= null && !aString.isEmpty()) {
            // Null or empty text falls back to 0, the same as the initial value.
            m_ElectronicDelivery = Integer.parseInt(aString);
        } else {
            m_ElectronicDelivery = 0;
        }
    }
    public int getElectronicDelivery() {return m_ElectronicDelivery;}

    public void setSession(String aString) {m_Session = aString;}
    public String getSession() { return m_Session;}

    public void setLockedUntil(String aString) {m_lockedUntil = aString;}
    public String getLockedUntil() { return m_lockedUntil;}

    public void setResetCodeDT(String aString) {m_ResetCodeDT = aString;}
    public String getResetCodeDT() { return m_ResetCodeDT;}

    public void setFirstFactorId(String aString) {m_FirstFactorId = aString;}
    public String getFirstFactorId() { return m_FirstFactorId;}

}
