/*
 * Callback with no arguments, run when a silent deregistration finishes.
 */
package at.lanrotia.mobsig.library;

public interface DeregisterSilentTaskListener {
    void deregisterSilentFinished();
}
