package at.prilara.common;

import android.content.Intent;

/**
 * Starts an activity of a VDA component for its result.
 */
@FunctionalInterface
public interface IpcCallback {
    void startIpcIntent(Intent intent);
}
