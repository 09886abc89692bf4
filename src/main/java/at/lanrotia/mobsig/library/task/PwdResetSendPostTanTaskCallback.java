/*
 * Callback receiving the response to the send-post-TAN request of a reset.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;

public interface PwdResetSendPostTanTaskCallback {
    void postTanSent(PwdResetSendPostTanResponse response);
}
