/*
 * SL2Response for the reset start; the one-argument constructor sets only the success flag and
 * leaves status at the base default FAILURE.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStartResponse extends SL2Response {

    public PwdResetStartResponse(boolean success) {
        successful = success;
    }

    public PwdResetStartResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }
}
