/*
 * Callback receiving the registration status data of a finished request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegStatusData;

public interface RegStatusTaskCallback {
    void regStatusFinished(RegStatusData response);
}
