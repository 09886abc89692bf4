/*
 * Callback receiving the response once the password reset has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;

public interface PwdResetFinishedCallback {
    void finished(PwdResetFinishedResponse response);
}
