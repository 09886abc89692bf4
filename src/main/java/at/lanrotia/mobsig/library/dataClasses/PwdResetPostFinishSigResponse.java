/*
 * SL2Response after the finishing signature; the one-argument constructor sets only the success
 * flag and keeps the base status FAILURE.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetPostFinishSigResponse extends SL2Response {

    public PwdResetPostFinishSigResponse(boolean success) {
        successful = success;
    }

    public PwdResetPostFinishSigResponse(boolean success, Status s) {
        successful = success;
        status = s;
    }
}
