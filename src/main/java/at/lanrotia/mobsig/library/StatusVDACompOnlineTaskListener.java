/*
 * Callback through which vdaCompStatusReceived delivers an int status.
 */
package at.lanrotia.mobsig.library;

public interface StatusVDACompOnlineTaskListener {
    void vdaCompStatusReceived(int status);
}
