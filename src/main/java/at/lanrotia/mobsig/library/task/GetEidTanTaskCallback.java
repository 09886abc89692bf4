/*
 * Callback receiving the TAN response of an eID TAN request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.TANResponse;

public interface GetEidTanTaskCallback {
    void eidTanReceived(TANResponse response);
}
