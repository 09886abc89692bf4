/*
 * Sets up logback file logging for the "at.lanrotia.mobsig.library" logger, but only when
 * ThemeUtil.isOegv reports the oegv theme. The first call that gets past that check does four
 * things: it creates files/logs/vda, deletes dated log files a week old or older, and attaches a
 * FileAppender that writes every level to log-<day>.txt. The file's pattern embeds the id stored
 * under "app-log-uuid". The static flag turns every later call into a no-op, so for the rest of
 * the process the file name stays fixed to the day of the first call.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class LoggingOegv {
    /**
     * Set before the directories and appender are built, so if a later step throws, the flag stays
     * true and no retry happens in this process.
     */
    private static boolean logging_oegv_is_initialized = false;

    // log files older than this number of days are deleted
    private static final int LOG_ROTATION = 7;

    private static final String prefKey = "app-log-uuid";

    /**
     * ###appID### is a placeholder that configureLogging replaces with the stored id. The rest is
     * logback pattern syntax; for example, %logger{36} shortens logger names to about 36
     * characters.
     */
    private static final String LOG_PATTERN_OEGV = " %d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} [###appID###]" + " [LIB-VDA] [0] [%t] %-5level %logger{36} - %msg%n";

    private LoggingOegv() {
    }

    public static void configureLogging(Context applicationContext) {
        if (!ThemeUtil.isOegv(applicationContext)) {
            // only oegv needs logging
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        // A missing id falls back to "0", so the placeholder is always replaced with something.
        String appUUID = prefs.getString(prefKey, null);
        if (appUUID == null) {
            appUUID = "0";
        }
        String pattern = LOG_PATTERN_OEGV.replaceAll("###appID###", appUUID);

        if (logging_oegv_is_initialized) {
            return;
        }
        logging_oegv_is_initialized = true;
        // one log file per day, named after the date
        File rootLogPath = new File(applicationContext.getFilesDir(), "logs");
        if (!rootLogPath.exists()) {
            rootLogPath.mkdirs();
        }
        File dir = new File(rootLogPath, "vda");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        CleanLogDir(dir);

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setAppend(true);
        fileAppender.setContext(loggerContext);

        Date currentTime = Calendar.getInstance().getTime();
        String logfile = "log-" + dateFormat.format(currentTime) + ".txt";
        fileAppender.setFile(new File(dir, logfile).getAbsolutePath());

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern(LOG_PATTERN_OEGV);
        // This later call takes effect, so the encoder uses the pattern with the id filled in.
        encoder.setPattern(pattern);
        encoder.setContext(loggerContext);
        encoder.start();

        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // attach the file appender to the mobsigLibrary logger
        Logger mobsigLibraryLogger = (Logger) LoggerFactory.getLogger("at.lanrotia.mobsig.library");
        // Setting ALL on this logger lets DEBUG and TRACE events from the library reach the file
        // whatever level it would otherwise inherit.
        mobsigLibraryLogger.setLevel(Level.ALL);
        mobsigLibraryLogger.addAppender(fileAppender);

        StatusPrinter.print(loggerContext);
    }


    /**
     * Deletes each file in logPath whose name parses as yyyy-MM-dd once "log-", ".txt" and ".log"
     * are stripped, and whose date is LOG_ROTATION or more days before today. Names that fail to
     * parse are left alone.
     */
    private static void CleanLogDir(File logPath) {
        File[] logFiles = logPath.listFiles();

        Calendar cal = Calendar.getInstance();
        // Today is cut to midnight so that the difference to a parsed date, which is also at
        // midnight, comes out in whole days. A file dated seven days back gives 7 × 86,400,000 ms
        // = 7 days and is deleted; one dated six days back gives 6 and is kept.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date currentTime = cal.getTime();

        for (int i = 0; i < logFiles.length; i++) {
            String s = logFiles[i].getName().replace("log-", "").replace(".txt", "").replace(".log", "");
            try {
                Date date1 = dateFormat.parse(s);
                long diff = currentTime.getTime() - date1.getTime();
                // The conversion truncates, so any part of a day left over is dropped rather than
                // rounded up.
                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if (days >= LOG_ROTATION) {
                    logFiles[i].delete();
                }
            } catch (ParseException e) {
                // not a dated log file, keep it
            }
        }
    }

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

}
