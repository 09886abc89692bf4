/*
 * LogbackConfig with DEBUG thresholds for both logcat and file, and patterns tagged with the main
 * bundle identifier but without the app instance id or txid. Only the three constructor arguments
 * vary; every other value is fixed.
 */
package at.prilara.common.log;

import ch.qos.logback.classic.Level;

import java.io.File;

public class MdsLogbackConfig implements LogbackConfig {

    public final String rootLoggerName;

    public final Level levelLogcat = Level.DEBUG;

    public final Level levelFile = Level.DEBUG;

    /**
     * Used as maxHistory, so six daily files are kept.
     */
    public final int rollingFileCount = 6;

    public final String rollingFilenamePattern = "log-%d{yyyy-MM-dd}.txt";

    /**
     * Total size cap across archived log files.
     */
    public final String rollingMaxSize = "10MB";

    public final String logPatternFile;

    public final String logPatternLogcat;

    public final String directory;

    public MdsLogbackConfig(String mainBundleIdentifier, String bundleIdentifier,
                            String rootLoggerName) {
        this.rootLoggerName = rootLoggerName;

        // Example line: an ISO-like timestamp, [main bundle], [thread], level padded to 5, logger
        // name shortened to 36 characters, then the message.
        logPatternFile =
                "%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [" + mainBundleIdentifier + "] [%thread] %-5level %logger{36}" +
                        " - %msg%n";

        logPatternLogcat = "[" + mainBundleIdentifier + "] [%thread] %msg%n";

        // Relative to the app files directory and starting with a separator; for example,
        // bundleIdentifier "x" gives "/logs/x".
        directory = File.separator + "logs" + File.separator + bundleIdentifier;
    }

    @Override
    public Level getLevelLogcat() {
        return levelLogcat;
    }

    @Override
    public String getLogPatternLogcat() {
        return logPatternLogcat;
    }

    @Override
    public Level getLevelFile() {
        return levelFile;
    }

    @Override
    public int getRollingFileCount() {
        return rollingFileCount;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public String getRollingFilenamePattern() {
        return rollingFilenamePattern;
    }

    @Override
    public String getLogPatternFile() {
        return logPatternFile;
    }

    @Override
    public String getRollingMaxSize() {
        return rollingMaxSize;
    }

    @Override
    public String getRootLoggerName() {
        return rootLoggerName;
    }

}
