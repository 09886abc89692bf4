/*
 * Logback converter that prints one process-wide app instance id into every log line using the
 * appid conversion word.
 */
package at.prilara.common.log;

import android.content.Context;

import androidx.preference.PreferenceManager;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class AppInstanceIdConverter extends ClassicConverter {
    public static final String TAG_NAME = "appid";

    /**
     * Static and shared by every layout; it changes only when readFromSharedPrefs runs.
     */
    public static String appId = "00000000-0000-0000-0000-000000000000";

    /**
     * Reads the "app-log-uuid" default shared preference, falling back to the field's initial
     * value when the key is absent.
     */
    public static void readFromSharedPrefs(Context context) {
        appId = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("app-log-uuid", "00000000-0000-0000-0000-000000000000");
    }

    @Override
    public String convert(ILoggingEvent event) {
        return appId;
    }
}
