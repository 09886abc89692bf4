/*
 * Parses a lock duration in seconds and a remaining try count from text.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class PinError {

    private long secondsLocked;
    private long remainingTries;

    public PinError(String sec, String rem) {
        // Null or non-numeric text throws NumberFormatException.
        this.secondsLocked = Long.parseLong(sec);
        this.remainingTries = Long.parseLong(rem);
    }
    public long getSecondsLocked()  {return this.secondsLocked;}
    public long getRemainingTries() {return this.remainingTries;}
}
