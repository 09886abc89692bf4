/*
 * PwdResetGetStatusTask calls this on the main thread with its status.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;

public interface PwdResetGetStatusCallback {
    void pwdResetStatus(PwdResetStatusResponse response);
}
