/*
 * Single-method callback taking a description string, passed to AppVerifier.startVerifiedIntent
 * alongside SuccessCallback.
 */
package at.prilara.utils.ipc;

@FunctionalInterface
@Deprecated
public interface ErrorCallback {
    void onError(String description);
}
