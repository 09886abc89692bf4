/*
 * PwdResetEnterOtpTask calls this on the main thread with its response.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;

public interface PwdResetEnterOtpTaskCallback {
    void pwdResetOtpEntered(PwdResetEnterOtpResponse response);
}
