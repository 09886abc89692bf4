/*
 * Attaches a logcat appender and a daily rolling file appender to a named logback logger, taking
 * patterns, thresholds and paths from a LogbackConfig. The constructor configures straight away.
 * Each configureLogback call refreshes the app instance id, but appenders are installed only once
 * per logger name, tracked by a property on the shared LoggerContext. Each appender filters by its
 * own ThresholdFilter, while the logger itself passes every level. Any exception during setup is
 * swallowed, so logging can stay unconfigured without notice.
 */
package at.prilara.common.log;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

import org.slf4j.LoggerFactory;

public class ContextLoggingInitializer implements LoggingInitializer {

    public final Context context;

    public final LogbackConfig logbackConfig;

    public ContextLoggingInitializer(Context context, LogbackConfig logbackConfig) {
        this.context = context;
        this.logbackConfig = logbackConfig;
        // A second instance for the same root logger name adds no further appenders.
        configureLogback();
    }

    @Override
    public void updateLogback() {
        // Once appenders exist, this only refreshes the app instance id, because configureLogback
        // returns at its once-only guard.
        configureLogback();
    }

    /**
     * The encoder, filter and appender each get the logger context. The appender is started last,
     * once its encoder and filter are in place.
     */
    public final LogcatAppender createLogcatAppender(LoggerContext lc, LogbackConfig config) {
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();

        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern(config.getLogPatternLogcat());
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);

        ThresholdFilter levelFilterLogcat = new ThresholdFilter();
        // The level is passed by name; for example, Level.OFF becomes "OFF", which lets no event
        // through.
        levelFilterLogcat.setLevel(config.getLevelLogcat().toString());
        levelFilterLogcat.setContext(lc);
        logcatAppender.addFilter(levelFilterLogcat);
        levelFilterLogcat.start();

        logcatAppender.start();
        return logcatAppender;
    }

    /**
     * Same encoder and filter setup as the logcat path, plus a time-based rolling policy tied to
     * this appender.
     */
    public final RollingFileAppender<ILoggingEvent> createFileAppender(LoggerContext lc,
                                                                        LogbackConfig config) {
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(lc);
        fileEncoder.setPattern(config.getLogPatternFile());
        fileEncoder.start();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setEncoder(fileEncoder);

        ThresholdFilter levelFilterFile = new ThresholdFilter();
        levelFilterFile.setContext(lc);
        levelFilterFile.setLevel(config.getLevelFile().toString());
        rollingFileAppender.addFilter(levelFilterFile);
        levelFilterFile.start();

        TimeBasedRollingPolicy<ILoggingEvent> filePolicy = new TimeBasedRollingPolicy<>();
        filePolicy.setContext(lc);
        // Caps the combined size of the archived files, parsed from a string such as "10MB".
        filePolicy.setTotalSizeCap(FileSize.valueOf(config.getRollingMaxSize()));

        // The config directory begins with a separator, so appending it to getFilesDir() gives a
        // folder under the app's files directory, for example <filesDir>/logs/<bundle>.
        File logFileDirectory = new File(context.getFilesDir() + config.getDirectory());
        logFileDirectory.mkdirs();
        // A pattern like "log-%d{yyyy-MM-dd}.txt" rolls daily. No file is set on the appender, so
        // its active file name comes from this pattern.
        filePolicy.setFileNamePattern(
                logFileDirectory.getAbsolutePath() + File.separator + config
                        .getRollingFilenamePattern());
        // maxHistory counts rollover periods, so 6 keeps six daily files; cleanHistoryOnStart also
        // prunes older files at startup.
        filePolicy.setMaxHistory(config.getRollingFileCount());
        filePolicy.setCleanHistoryOnStart(true);
        rollingFileAppender.setRollingPolicy(filePolicy);

        // The policy gets its parent appender before it starts, and the appender starts only after
        // its policy is running.
        filePolicy.setParent(rollingFileAppender);
        filePolicy.start();
        rollingFileAppender.start();
        return rollingFileAppender;
    }

    public final void configureLogback() {
        try {

            // Runs before the guard, so every call, including updateLogback, picks up the current
            // preference value.
            AppInstanceIdConverter.readFromSharedPrefs(context);

            Logger rootLogger = (Logger) LoggerFactory.getLogger(logbackConfig.getRootLoggerName());
            LoggerContext lc = rootLogger.getLoggerContext();

            // Keyed by logger name, so each distinct name gets its own appenders, while repeat
            // calls for the same name return early.
            String key = "INIT_FOR_" + logbackConfig.getRootLoggerName();

            if (lc.getProperty(key) != null) {
                return;
            } //initialize only once
            lc.putProperty(key, logbackConfig.getRootLoggerName());

            LogcatAppender logcatAppender = createLogcatAppender(lc, logbackConfig);
            RollingFileAppender<ILoggingEvent> rollingFileAppender =
                    createFileAppender(lc, logbackConfig);

            // ALL lets every event reach the appenders and leaves filtering to each
            // ThresholdFilter. With StandardLogbackConfig, that means nothing goes to logcat and
            // INFO and above go to the file.
            rootLogger.setLevel(Level.ALL);
            rootLogger.addAppender(logcatAppender);
            rootLogger.addAppender(rollingFileAppender);

        } catch (Exception e) {
            // logging setup failures are ignored
        }
    }
}
