/*
 * Single no-argument callback passed to AppVerifier.startVerifiedIntent alongside ErrorCallback.
 */
package at.prilara.utils.ipc;

@FunctionalInterface
@Deprecated
public interface SuccessCallback {
    void onSuccess();
}
