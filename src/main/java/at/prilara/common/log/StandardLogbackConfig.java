/*
 * LogbackConfig that turns logcat output off, writes INFO and above to daily files, and tags each
 * line with the app instance id, main bundle identifier and MDC txid. Only the three constructor
 * arguments vary.
 */
package at.prilara.common.log;

import ch.qos.logback.classic.Level;

import java.io.File;

public class StandardLogbackConfig implements LogbackConfig {

    public final String rootLoggerName;

    /**
     * The logcat appender is still created, but its OFF filter drops every event.
     */
    public final Level levelLogcat = Level.OFF;

    /**
     * DEBUG and TRACE events are kept out of the file.
     */
    public final Level levelFile = Level.INFO;

    public final int rollingFileCount = 6;

    public final String rollingFilenamePattern = "log-%d{yyyy-MM-dd}.txt";

    public final String rollingMaxSize = "10MB";

    public final String logPatternFile;

    public final String logPatternLogcat;

    public final String directory;

    public StandardLogbackConfig(String mainBundleIdentifier, String bundleIdentifier,
                                 String rootLoggerName) {
        this.rootLoggerName = rootLoggerName;

        // %X{txid:-0} prints the MDC value for txid, or 0 when it is unset. %appid is resolved by
        // the converter that PatternLayoutEncoder registers.
        logPatternFile =
                "%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [%" + AppInstanceIdConverter.TAG_NAME + "] [" + mainBundleIdentifier + "] [%X{txid:" +
                        "-0}] [%thread] %-5level %logger{36} - %msg%n";

        logPatternLogcat =
                "[%" + AppInstanceIdConverter.TAG_NAME + "] [" + mainBundleIdentifier + "] [%X{txid:-0}] [%thread] %msg%n";

        // Same layout as MdsLogbackConfig: for example, bundleIdentifier "x" gives "/logs/x" under
        // the app files directory.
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
