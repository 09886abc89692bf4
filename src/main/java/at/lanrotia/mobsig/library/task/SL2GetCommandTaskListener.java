/*
 * Callback receiving the SL2 command response of a finished request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;

public interface SL2GetCommandTaskListener {
    void commandReceived(SL2CommandResponse response);
}
