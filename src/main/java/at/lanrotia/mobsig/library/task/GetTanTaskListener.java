/*
 * Callback receiving the TAN response of a TAN request, once finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface GetTanTaskListener {
    void receivedTanResponse(TANResponse response);
}
