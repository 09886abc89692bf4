package at.prilara.authclient;

import org.slf4j.Logger;

public final class LogHelper {
    /**
     * Logs both parts concatenated at debug level.
     * @param prefix prefix
     * @param value value appended to the prefix
     * @param logger logger instance
     */
    public static void logConcatenated(String prefix, String value, Logger logger) {
        // The strings are concatenated even when debug logging is off.
        logger.debug(prefix + value);
    }
}
