/*
 * Callback receiving the response of a finished pre-registration request.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;

public interface PreRegisterTaskCallback {
    void preRegistrationFinished(PreRegistrationResponse response);
}
