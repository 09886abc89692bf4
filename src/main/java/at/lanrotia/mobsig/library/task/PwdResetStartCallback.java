/*
 * Callback receiving the response to the request that starts a reset.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;

public interface PwdResetStartCallback {
    void pwdResetStartEvt(PwdResetStartResponse response);
}
