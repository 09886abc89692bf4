/*
 * Callback receiving the SL2 response when the first task has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.SL2Response;

public interface SL2Task1Listener {
    void task1finished(SL2Response response);
}
