package at.prilara.common;

/**
 * What the library needs to know about the app and the device.
 */
public interface ContextAdapter {
    String getAppName();

    String getDeviceFriendlyName();

    String getOsVersion();

    String getPackageName();

    String getPatchLevel();

    boolean isDebug();

    boolean isAirplaneModeActivated();
}
