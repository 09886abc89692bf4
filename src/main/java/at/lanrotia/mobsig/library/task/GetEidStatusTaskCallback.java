/*
 * Callback receiving the eID status response of a finished request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;

public interface GetEidStatusTaskCallback {
    void eidStatusReceived(EidStatusResponse response);
}
