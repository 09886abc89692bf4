package at.lanrotia.mobsig.library.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the server protocol: ISO 8601 with milliseconds and zone offset, e.g.
 * 2024-05-01T12:00:00.000+0000.
 */
public final class DateUtil {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final int KEY_VALIDITY_YEARS = 25;

    private DateUtil() {
    }

    public static String getUtcTime() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
    }

    /**
     * Start of the validity of a keystore certificate: now.
     */
    public static Date getNotBefore() {
        return new Date();
    }

    public static Date getNotAfter() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, KEY_VALIDITY_YEARS);
        return calendar.getTime();
    }

    /**
     * Seconds from now until validTo; 0 when it has passed or cannot be read.
     */
    public static int getValidityInSeconds(String validTo) {
        try {
            long seconds = (parse(validTo).getTime() - System.currentTimeMillis()) / 1000;
            return (int) Math.max(0, seconds);
        } catch (Exception e) {
            return 0;
        }
    }
}
