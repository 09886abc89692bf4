/*
 * Callback run when a push activity ends, with its int result code.
 */
package at.lanrotia.mobsig.library;

public interface PushActivityTaskListener {
    void pushActivityFinished(int resultCode);
}
