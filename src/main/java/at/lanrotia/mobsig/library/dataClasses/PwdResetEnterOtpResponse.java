/*
 * SL2Response for the OTP entry step; the one-argument constructor sets only the success flag and
 * leaves status at the base default FAILURE.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetEnterOtpResponse extends SL2Response {

    public PwdResetEnterOtpResponse(boolean success) {
        successful = success;
    }

    public PwdResetEnterOtpResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }
}
