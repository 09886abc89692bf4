/*
 * Logs every uncaught exception and then passes it on to the default handler that was in place
 * when this handler was constructed.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanroTiaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(LanroTiaUncaughtExceptionHandler.class);

    private BaseAppCompatActivity activity;

    private Thread.UncaughtExceptionHandler defaultUEH;

    public LanroTiaUncaughtExceptionHandler(BaseAppCompatActivity activity) {
        this.activity = activity;
        // Captured at construction, so this must be built before being installed as the default
        // handler.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void setActivity(BaseAppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        LOGGER.error("exception:", exception);

        // Delegating keeps the platform's normal crash handling after logging.
        defaultUEH.uncaughtException(thread, exception);
    }
}
