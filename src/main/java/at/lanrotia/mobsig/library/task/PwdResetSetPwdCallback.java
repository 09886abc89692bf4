/*
 * Callback receiving the response to the password change of a reset.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;

public interface PwdResetSetPwdCallback {
    void pwdChanged(PwdResetSetPwdResponse response);
}
