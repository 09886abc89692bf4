/*
 * Callback receiving the SL2 polling response once polling has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;

public interface SL2PollingTaskListener {
    void pollingFinished(SL2PollingResponse response);
}
