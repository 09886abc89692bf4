package at.prilara.authclient;

import org.slf4j.Logger;

public final class LogHelper {
    /**
     * Logs both parts concatenated at debug level.
     * @param part1 prefix
     * @param part2 value appended to the prefix
     * @param logger logger instance
     */
    public static void logConcatenated(String part1, String part2, Logger logger) {
        // The strings are concatenated even when debug logging is off.
        logger.debug(part1 + part2);
    }
}
