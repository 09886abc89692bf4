package at.prilara.common.log;

import ch.qos.logback.classic.Level;

/**
 * Settings of the library's logcat and rolling file logging.
 */
public interface LogbackConfig {
    Level getLevelLogcat();

    String getLogPatternLogcat();

    Level getLevelFile();

    int getRollingFileCount();

    String getDirectory();

    String getRollingFilenamePattern();

    String getLogPatternFile();

    String getRollingMaxSize();

    String getRootLoggerName();
}
