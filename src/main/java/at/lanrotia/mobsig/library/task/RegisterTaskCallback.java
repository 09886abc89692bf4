/*
 * RegisterTask calls this; a failed AES key save arrives as FAILURE.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;

public interface RegisterTaskCallback {
    void registrationFinished(RegistrationResponse response);
}
