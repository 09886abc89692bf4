/*
 * Extends SL2Response with a command string; the constructor maps success to Status.OK and failure
 * to Status.FAILURE, and command stays null until setCommand is called.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * The next SL2 command: the whole decrypted command XML.
 */
public class SL2CommandResponse extends SL2Response {
    private String command = null;

    public SL2CommandResponse(boolean success) {
        successful = success;
        status = success ? Status.OK : Status.FAILURE;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
