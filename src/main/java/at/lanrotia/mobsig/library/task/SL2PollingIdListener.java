/*
 * Each of the three eID submit tasks calls this with its response.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;

public interface SL2PollingIdListener {
    void pollingIdReceived(SL2IdResponse response);
}
