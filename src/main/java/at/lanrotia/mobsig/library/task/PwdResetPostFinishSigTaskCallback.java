/*
 * Callback receiving the response to the reset's post-finish signature request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;

public interface PwdResetPostFinishSigTaskCallback {
    void finishSig(PwdResetPostFinishSigResponse response);
}
