/*
 * Callback receiving the status once a signature submission has finished.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.constants.Status;

public interface SubmitSignatureListener {
    void submitSignatureFinished(Status status);
}
