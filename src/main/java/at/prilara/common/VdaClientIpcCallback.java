package at.prilara.common;

import android.content.Intent;

/**
 * Starts the VDA's activity for an SL command; its result resumes the given processor.
 */
@FunctionalInterface
public interface VdaClientIpcCallback {
    void startIpcIntent(SlCommandProcessor processor, Intent intent);
}
