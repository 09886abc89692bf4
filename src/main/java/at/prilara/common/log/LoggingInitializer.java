package at.prilara.common.log;

/**
 * Sets up logging and brings it up to date.
 */
public interface LoggingInitializer {
    void updateLogback();
}
